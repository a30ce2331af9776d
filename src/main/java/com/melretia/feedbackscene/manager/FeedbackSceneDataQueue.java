/*
 * Uploads locally stored camera sessions to the server one step at a time, with each network reply
 * starting the next step. The constructor first purges sessions whose deleteSession column is 1,
 * along with their end records, image rows and image files. It then loads the sessions whose
 * column is 0 and walks them by mCounter: start session, then that session's pending images by
 * mImageCounter, then its end session, then the next session. Having no network, a failed start
 * call, or running past the last session ends the chain by notifying the listener. onDestroy sets
 * a stop flag that every step checks, and local broadcasts report upload status per scene.
 */
package com.melretia.feedbackscene.manager;

import android.content.Context;
import android.content.Intent;
import android.support.bugfender.MyBugfender;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melretia.database.model.EndSessionDataModel;
import com.melretia.database.model.SceneImageDataModel;
import com.melretia.database.model.StartSessionDataModel;
import com.melretia.feedbackscene.model.SessionResponse;
import com.melretia.net.VolleyHelper;
import com.lelibrary.androidlelibrary.Utils;

import java.io.File;
import java.util.List;

/**
 * Manage all operation related for data queue
 */
public class FeedbackSceneDataQueue {

    /**
     * Also passed as the Volley request tag to every SceneManager call, so onDestroy can cancel
     * every request this queue has issued with one cancelAll.
     */
    public final static String TAG = "FeedbackSceneDataQueue";
    // Store all instance of context
    private Context mContext;
    // variable declaration
    private int mCounter;
    /**
     * Index into mSceneImageDataModelList; reset to 0 per session in uploadSceneImageData and
     * pre-incremented in each image callback before the next uploadImageData call.
     */
    private int mImageCounter;

    // List of Models
    private List<StartSessionDataModel> mStartSessionDataModelList;
    /**
     * Pending images of the current session only, reloaded for each session; its size is also sent
     * as totalImagesClicked by the end-session call.
     */
    private List<SceneImageDataModel> mSceneImageDataModelList;

    // Interface references
    private FeedbackSceneDataQueueListener mFeedbackSceneDataQueueListener;

    /**
     * Set only by onDestroy; every upload step returns on entry when it is true, so a callback
     * that still arrives afterwards does nothing further.
     */
    private boolean isServiceStop;

    /**
     * Constructor
     *
     * @param context
     */
    public FeedbackSceneDataQueue(Context context, FeedbackSceneDataQueueListener feedbackSceneDataQueueListener) {
        this.mContext = context;
        this.mFeedbackSceneDataQueueListener = feedbackSceneDataQueueListener;

        // Purging runs before the pending list is loaded, so a flagged session never reaches the
        // upload chain in this instance.
        deleteData();

        // Loaded once; sessions written to the database after this point are not picked up by this
        // instance.
        mStartSessionDataModelList = new StartSessionDataModel().list(mContext, 0, "deleteSession = ? ", new String[]{"0"});
        if (mStartSessionDataModelList == null || mStartSessionDataModelList.isEmpty()) {
            dataUploadingDone();
        } else {
            // mCounter is still its default 0 here, so the walk begins at the first session.
            uploadStartSessionData(mCounter);
        }
    }

    /**
     * Delete local data
     */
    private void deleteData() {
        MyBugfender.Log.d(TAG, "deleteData");
        // Only sessions whose deleteSession column is "1" are purged here.
        List<StartSessionDataModel> startSessionDataModelList = new StartSessionDataModel().list(mContext, 0, "deleteSession = ? ", new String[]{"1"});
        if (startSessionDataModelList == null || startSessionDataModelList.isEmpty()) {
            Log.i(TAG, "deleteData: not found");
        } else {
            MyBugfender.Log.d(TAG, "deleteData: found");
            // For each flagged session, its end-session rows and image rows are removed before the
            // session row itself, so children are never left without their parent being handled.
            for(StartSessionDataModel startSessionDataModel: startSessionDataModelList) {
                List<EndSessionDataModel> endSessionDataModelList = new EndSessionDataModel().list(mContext, 0, "sessionUid = ?", new String[]{startSessionDataModel.sessionUid});
                if (endSessionDataModelList != null && !endSessionDataModelList.isEmpty()) {
                    for(EndSessionDataModel endSessionDataModel: endSessionDataModelList) {
                        endSessionDataModel.delete(mContext);
                    }
                }
                List<SceneImageDataModel> sceneImageDataModelList = new SceneImageDataModel().list(mContext, 0, "sessionUid = ? ", new String[]{startSessionDataModel.sessionUid});
                if (sceneImageDataModelList != null && !sceneImageDataModelList.isEmpty()) {
                    for(SceneImageDataModel sceneImageDataModel: sceneImageDataModelList) {
                        File file = new File(sceneImageDataModel.imagePath);
                        MyBugfender.Log.d(TAG, "file found");
                        // File.delete returns false rather than throwing when the file is absent,
                        // so the image row below is still deleted.
                        file.delete();
                        sceneImageDataModel.delete(mContext);
                    }
                }
                startSessionDataModel.delete(mContext);
                MyBugfender.Log.d(TAG, "deleteData: success");
            }
        }
    }

    /**
     * Upload All Start Session Data to Server
     *
     * @param counter
     */
    private void uploadStartSessionData(final int counter) {
        MyBugfender.Log.d(TAG, "uploadStartSessionData" + counter);
        if (isServiceStop) {
            return;
        }
        // Reaching the list size means every session has been visited, which is the normal end of
        // the chain.
        if (counter < mStartSessionDataModelList.size()) {
            Log.i(TAG, "counter < mStartSessionDataModelList.size()");
            final StartSessionDataModel startSessionDataModel = mStartSessionDataModelList.get(counter);
            // A session whose start call succeeded earlier skips the network call and resumes
            // directly at its images.
            if (!startSessionDataModel.isUploaded()) {
                // Without network the whole chain ends here and mCounter is not advanced; this
                // instance does not retry.
                if (Utils.isNetworkAvailable(mContext)) {
                    // Start Session Call
                    SceneManager.startSession(mContext, TAG, startSessionDataModel, new Response.Listener<SessionResponse>() {
                        // The response body is not inspected: any success passes true, which marks
                        // the session uploaded, while an error passes false, which stops the whole
                        // chain in uploadSceneImageData.
                        @Override
                        public void onResponse(SessionResponse response) {
                            uploadSceneImageData(mStartSessionDataModelList.get(counter), true);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            uploadSceneImageData(mStartSessionDataModelList.get(counter), false);
                        }
                    });
                } else {
                    dataUploadingDone();
                }
            } else {
                uploadSceneImageData(startSessionDataModel, true);
            }
        } else {
            Log.i(TAG, "else: counter < mStartSessionDataModelList.size()");
            // all uploading done
            dataUploadingDone();
        }
    }

    /**
     * Upload Scene Image data
     * Get scene image list based on camera session uid
     *
     * @param startSessionDataModel
     * @param isSessionUploaded
     */
    private void uploadSceneImageData(StartSessionDataModel startSessionDataModel, boolean isSessionUploaded) {
        MyBugfender.Log.d(TAG, "uploadSceneImageData");
        if (isServiceStop) {
            return;
        }
        if (isSessionUploaded) {
            // update Local Database
            startSessionDataModel.isUploaded = 1;
            // Persisted before the images are queried, so the session is not started again on a
            // later run even if this run stops partway.
            startSessionDataModel.save(mContext);

            // Only rows still marked 0 are loaded; for example, 5 images with 2 uploaded earlier
            // gives a list of 3, and that 3 is what the end-session call reports.
            mSceneImageDataModelList = new SceneImageDataModel().list(mContext, 0, "sessionUid = ? AND isUploaded = ?", new String[]{startSessionDataModel.sessionUid, "0"});
            mImageCounter = 0;
            if (mSceneImageDataModelList != null && !mSceneImageDataModelList.isEmpty()) {
                uploadImageData(mImageCounter, startSessionDataModel);
            } else {
                // A session with no pending images goes straight to its end-session step.
                uploadEndSessionData(startSessionDataModel);
            }
        } else {
            // start session failed, stop uploading
            dataUploadingDone();
        }

    }

    /**
     * Upload image data
     *
     * @param imageCounter
     */
    private void uploadImageData(final int imageCounter, final StartSessionDataModel startSessionDataModel) {
        MyBugfender.Log.d(TAG, "uploadImageData");
        if (isServiceStop) {
            return;
        }
        if (imageCounter < mSceneImageDataModelList.size()) {
            final SceneImageDataModel sceneImageDataModel = mSceneImageDataModelList.get(imageCounter);
            if (!sceneImageDataModel.isUploaded()) {
                Log.i(TAG, "isNotUploaded()");
                if (Utils.isNetworkAvailable(mContext)) {
                    // Subscribers are told the scene is "Uploading" before the request is queued.
                    sendLocalBroadcastForImage(sceneImageDataModel.sceneUid, sceneImageDataModel.sessionUid, "Uploading");
                    SceneManager.uploadSceneImage(mContext, TAG, sceneImageDataModel.sessionUid, sceneImageDataModel, new Response.Listener<SessionResponse>() {
                        // ++mImageCounter advances the shared field and passes the new value,
                        // while the finished row is fetched with the captured imageCounter; for
                        // example, imageCounter 0 makes mImageCounter 1, marks row 0, and the next
                        // call handles row 1. An error also advances, leaving the failed row at 0
                        // for a later run.
                        @Override
                        public void onResponse(SessionResponse response) {
                            uploadImageDataNext(++mImageCounter, mSceneImageDataModelList.get(imageCounter), true, startSessionDataModel);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            uploadImageDataNext(++mImageCounter, mSceneImageDataModelList.get(imageCounter), false, startSessionDataModel);
                        }
                    });
                } else {
                    dataUploadingDone();
                }
            } else {
                Log.i(TAG, "isUploaded()");
                uploadImageDataNext(++mImageCounter, mSceneImageDataModelList.get(imageCounter), true, startSessionDataModel);
            }
        } else {
            uploadEndSessionData(startSessionDataModel);
        }
    }

    /**
     * Upload next image
     *
     * @param imageCounter
     * @param isImageUploaded
     */
    private void uploadImageDataNext(int imageCounter, SceneImageDataModel sceneImageDataModel, boolean isImageUploaded, StartSessionDataModel startSessionDataModel) {
        MyBugfender.Log.d(TAG, "uploadImageDataNext");
        if (isServiceStop) {
            return;
        }
        // Only a successful upload persists the flag; a failed image keeps isUploaded 0.
        if (isImageUploaded) {
            sceneImageDataModel.isUploaded = 1;
            sceneImageDataModel.save(mContext);
        }

        // The check is by sceneUid, not session; "Processing" is broadcast only once no row of
        // that scene is still pending. For example, with two images in a scene, nothing is sent
        // after the first succeeds and "Processing" is sent after the second.
        List<SceneImageDataModel> sceneImageDataModelList = new SceneImageDataModel().list(mContext, 0, "sceneUid = ? AND isUploaded = ?", new String[]{sceneImageDataModel.sceneUid, "0"});
        if (sceneImageDataModelList == null || sceneImageDataModelList.isEmpty()) {
            sendLocalBroadcastForImage(sceneImageDataModel.sceneUid, sceneImageDataModel.sessionUid, "Processing");
        }

        // Continues the walk; uploadImageData moves to the end-session step once the index passes
        // the list size.
        uploadImageData(imageCounter, startSessionDataModel);
    }

    /**
     * Upload end session data of particular start session data
     */
    private void uploadEndSessionData(final StartSessionDataModel startSessionDataModel) {
        MyBugfender.Log.d(TAG, "uploadEndSessionData");
        if (isServiceStop) {
            return;
        }
        // Only the first end-session row of the session is used.
        final List<EndSessionDataModel> endSessionDataModelList = new EndSessionDataModel().list(mContext, 0, "sessionUid = ?", new String[]{startSessionDataModel.sessionUid});
        if (endSessionDataModelList == null || endSessionDataModelList.isEmpty()) {
            // With no end record, the session is left with delete unset and the walk moves to the
            // next session.
            uploadStartSessionData(++mCounter);
        } else {
            EndSessionDataModel endSessionDataModel = endSessionDataModelList.get(0);
            if (!endSessionDataModel.isUploaded()) {
                if (Utils.isNetworkAvailable(mContext)) {
                    // End Session Call
                    SceneManager.endSession(mContext, TAG, mSceneImageDataModelList != null ?
                                    mSceneImageDataModelList.size() : 0,
                            endSessionDataModel, new Response.Listener<SessionResponse>() {
                                // Success flags the start record with delete = 1 and the end
                                // record as uploaded before advancing to the next session.
                                @Override
                                public void onResponse(SessionResponse response) {
                                    startSessionDataModel.delete = 1;
                                    startSessionDataModel.save(mContext);

                                    EndSessionDataModel endSessionDataModel = endSessionDataModelList.get(0);
                                    endSessionDataModel.isUploaded = 1;
                                    endSessionDataModel.save(mContext);
                                    uploadStartSessionData(++mCounter);
                                }
                            }, new Response.ErrorListener() {
                                // An end-session error still advances to the next session, unlike
                                // a start-session error, which ends the whole chain.
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    uploadStartSessionData(++mCounter);
                                }
                            });
                } else {
                    dataUploadingDone();
                }
            } else {
                // An end record already uploaded just advances; the start record's delete field is
                // not touched here.
                uploadStartSessionData(++mCounter);
            }
        }
    }

    /**
     * Send broadcast for image
     *
     * @param sceneId
     */
    private void sendLocalBroadcastForImage(String sceneId, String sessionId, String status) {
        // The "image_uploaded" action carries scene_id, session_id and status, and
        // LocalBroadcastManager delivers it only to receivers inside this app process.
        Intent intent = new Intent("image_uploaded");
        intent.putExtra("scene_id", sceneId);
        intent.putExtra("session_id", sessionId);
        intent.putExtra("status", status);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Notify listener that uploading has finished
     */
    private void dataUploadingDone() {
        // Reached on completion, on no network and on a failed start call alike, so the listener
        // cannot tell these cases apart.
        MyBugfender.Log.d(TAG, "dataUploadingDone");
        if (mFeedbackSceneDataQueueListener != null) {
            mFeedbackSceneDataQueueListener.dataUploadedSuccessFully();
        }
    }

    /**
     * Sets the stop flag and cancels queued requests tagged TAG; Volley does not deliver responses
     * for cancelled requests.
     */
    public void onDestroy() {
        isServiceStop = true;
        VolleyHelper.getInstance(mContext).getRequestQueue().cancelAll(TAG);
    }
    /**
     * Interface for data uploading successfully
     */
    public interface FeedbackSceneDataQueueListener {
        /**
         * Called whenever the chain ends, not only when every record uploaded.
         */
        void dataUploadedSuccessFully();
    }


}
