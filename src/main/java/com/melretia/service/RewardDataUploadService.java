/*
 * Runs as a sticky foreground Android service that sends stored survey feedback records to the
 * server and drives a feedback scene data queue. Two kinds of event start work: system
 * connectivity changes and the local "start_session", "end_session" and "upload_image" broadcasts.
 * When a connectivity change finds a network, a background pass of feedbackUpload posts each
 * stored record of the user as a multipart form with its images, and a scene queue is created if
 * none is running. A local action creates a queue when idle or, while one runs, sets a pending
 * flag that dataUploadedSuccessFully turns into one more queue. The busy and pending flags are
 * shared by both receivers and the queue callback, and onDestroy sets stopService so a running
 * upload pass stops before its next record.
 */
package com.melretia.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.bugfender.MyBugfender;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.melretia.activity.R;
import com.melretia.database.model.FeedbackDataModel;
import com.melretia.feedbackscene.manager.FeedbackSceneDataQueue;
import com.melretia.model.SurveySaveModel;
import com.melretia.utility.CommonUtils;
import com.melretia.utility.Constant;
import com.melretia.utility.CountingRequestBody;
import com.melretia.utility.LogoutUtils;
import com.melretia.webservice.SurveySave;
import com.melretia.webservice.WebConfig;
import com.google.gson.Gson;
import com.lelibrary.androidlelibrary.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service passes itself to each FeedbackSceneDataQueue it creates, so the queue's completion
 * comes back through dataUploadedSuccessFully.
 */
public class RewardDataUploadService extends Service implements FeedbackSceneDataQueue.FeedbackSceneDataQueueListener {
    public static final String TAG = RewardDataUploadService.class.getSimpleName();
    /**
     * Used both as the notification's content info and as the channel name on API 26 and above.
     */
    private String CONTENT_INFO = "DataUpload Service";
    private NotificationCompat.Builder mNotificationBuilder;
    private CharSequence VERBOSE_NOTIFICATION_CHANNEL_NAME = CONTENT_INFO;
    /**
     * The channel created with this id keeps its first settings, so later changes to importance
     * here do not reach devices where it already exists.
     */
    private String CHANNEL_ID = "50";// The id of the channel.
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Non-null only while a scene queue runs; cleared on completion and destroyed in onDestroy.
     */
    private FeedbackSceneDataQueue mFeedbackSceneDataQueue = null;
    /**
     * Holds the user name, auth token, URL prefix index and login state that the upload path
     * reads.
     */
    private SharedPreferences mSharedPreferences_Private = null;
    /**
     * Set in onDestroy and read by canStop from the upload thread between records.
     */
    private boolean stopService = false;
    /**
     * True while no scene queue runs; it starts true so the first trigger can create one.
     */
    private boolean mIsDataUploadingDone = true;
    /**
     * Several local actions during one queue run collapse into this single flag, so they cause at
     * most one rerun.
     */
    private boolean mActionPending;
    /**
     * Paths of the image files attached to the record being sent: cleared before each record is
     * built, filled by getFeedbackMultipartBody, then read to delete the files after a successful
     * upload.
     */
    private ArrayList<String> imageFileLocation = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        MyBugfender.Log.d(TAG, "onCreate");
        stopService = false;
        Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the process-wide default handler, so an uncaught exception on any thread is
        // logged and ends the process with exit status 2.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                MyBugfender.Log.e(TAG, "Unhandled excpetion in UploadDataService" + e.getMessage());
                System.exit(2);
            }
        });
        // Goes to the foreground right away with a plain notification that has no title and the
        // text "IR Service".
        showNotification(null, "IR Service", 0, 0, false);
        // Loaded before the receivers are registered, because the work they start reads these
        // preferences.
        mSharedPreferences_Private = getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);
        registerLocationBroadCastReceiver();
        registerBroadCastReceiver();
    }

    /*************************************
     * Connectivity Handling
     ************************************/
    private void registerBroadCastReceiver() {
        // Registered in onCreate and unregistered in onDestroy; the two must stay paired, since
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(mBroadCastReceiver, getIntentFilter());
    }

    private void unRegisterBroadCastReceiver() {
        unregisterReceiver(mBroadCastReceiver);
    }

    private IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return filter;
    }

    private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // The status text is only logged; internetChangeAction checks the network again on
                // its own.
                String status = Utils.isNetworkAvailable(RewardDataUploadService.this) ? "Connected" : "Not Connected";
                MyBugfender.Log.d(TAG, "onReceive: CONNECTIVITY_ACTION Internet " + status);
                internetChangeAction(context);
            }
        }
    };

    /**
     * Broadcast the connectivity change and start uploads if internet is available
     *
     * @param context context
     */
    private void internetChangeAction(Context context) {
        Intent intent = new Intent("ebest_connectivity_change_action");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // The connectivity change is always rebroadcast locally, but uploads only start when a
        // network is available. Each such broadcast starts a fresh feedback upload task on the
        // thread pool; feedbackUpload lets one pass run at a time.
        if (Utils.isNetworkAvailable(context)) {
            FeedbackUploadAsync feedbackUploadAsync = new FeedbackUploadAsync();
            feedbackUploadAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            // Unlike a local action, a connectivity change that arrives while a queue runs is not
            // marked pending; it only starts another feedback pass.
            if (mIsDataUploadingDone)
                initializeFeedbackSceneDataQueue(context);
        }
    }

    /**
     * Creating Queue to upload Feedback scene data
     */
    private void initializeFeedbackSceneDataQueue(Context context) {
        Log.i(TAG, "initializeFeedbackSceneDataQueue");
        // Marked busy before the queue is built, so local actions that arrive meanwhile set the
        // pending flag instead of creating a second queue.
        mIsDataUploadingDone = false;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constant.SceneActions.DATA_UPLOADING_START));
        // Passing this as the listener lets the queue call dataUploadedSuccessFully.
        mFeedbackSceneDataQueue = new FeedbackSceneDataQueue(context, this);
    }

    /**
     * Builds the notification once and reuses it; each call updates title, text and progress and
     * posts it again through startForeground with id 2, so every call replaces the same
     * notification. Any exception is logged and ignored.
     */
    public void showNotification(String title, String description, int progress, int range, boolean animate) {
        try {
            if (mNotificationBuilder == null) {
                // On API 26 and above the channel importance value is used both for the channel
                // and for setPriority; below that the compat default priority is used.
                int priority = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationManager.IMPORTANCE_DEFAULT : NotificationCompat.PRIORITY_DEFAULT;
                // Create the NotificationChannel, but only on API 26+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence name = VERBOSE_NOTIFICATION_CHANNEL_NAME;
                    int importance = priority;
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                    channel.enableVibration(false);
                    // Register the channel with the system. You can't change the importance
                    // or other notification behaviors after this.
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                    }
                    mNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
                } else
                    mNotificationBuilder = new NotificationCompat.Builder(this);
                mNotificationBuilder.setSmallIcon(R.drawable.ic_small_notification);
                mNotificationBuilder.setContentInfo(CONTENT_INFO);

                mNotificationBuilder.setPriority(priority);
                mNotificationBuilder.setVibrate(null);
                mNotificationBuilder.setOnlyAlertOnce(true);
            }

            mNotificationBuilder.setNumber(0);

            if (animate) {
                mNotificationBuilder.setContentTitle(title);
                // A progress of 0 is shown as the first step
                int percentage = (int) (((progress == 0 ? progress + 1 : progress) / (float) range) * 100f);
                MyBugfender.Log.d(TAG, "Index : " + progress + ", Count : " + range + ", Percentage : " + percentage);
                // Once progress reaches range, the text reads "<description> Complete" and the bar
                // is removed.
                if (progress >= range) {
                    mNotificationBuilder.setContentText(String.format("%s Complete", description));
                    mNotificationBuilder.setProgress(0, 0, false);
                } else {
                    // Shows text such as "Upload (30%)" with a determinate bar.
                    mNotificationBuilder.setContentText(String.format("%s (%s", description, percentage) + "%)");
                    mNotificationBuilder.setProgress(range, progress, false);
                }
            } else {
                // Without animation the title and description are shown and any bar is cleared.
                mNotificationBuilder.setContentTitle(title);
                mNotificationBuilder.setContentText(description);
                mNotificationBuilder.setProgress(0, 0, false);
            }
            startForeground(2, mNotificationBuilder.build());
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /*************************************
     * Local Broadcast Feedback Upload Session
     ************************************/
    private void registerLocationBroadCastReceiver() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mLocalBroadcastManager.registerReceiver(mLocalBroadCastReceiver, getLocalIntentFilter());
    }

    /**
     * Only these three local actions reach mLocalBroadCastReceiver, and all three lead to the same
     * queue start.
     */
    private IntentFilter getLocalIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("start_session");
        filter.addAction("end_session");
        filter.addAction("upload_image");
        return filter;
    }

    private BroadcastReceiver mLocalBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While a queue runs, any delivery, whatever its action, only sets the pending flag;
            // when idle, a named action creates a queue at once.
            MyBugfender.Log.d(TAG, "LocalBroadCast: onReceive: ");

            //Queue pending action
            if (!mIsDataUploadingDone)
                mActionPending = true;

            //Checking for queue before initialization
            if (intent != null && mIsDataUploadingDone && !TextUtils.isEmpty(intent.getAction())) {
                // An action outside the three cases falls through the switch and does nothing.
                MyBugfender.Log.d(TAG, "action: " + intent.getAction());
                switch (intent.getAction()) {
                    case "start_session":
                    case "end_session":
                    case "upload_image":
                        initializeFeedbackSceneDataQueue(context);
                        break;
                }
            }
        }
    };

    //Re-checking for pending events
    @Override
    public void dataUploadedSuccessFully() {
        // The queue reference is dropped and the idle flag set before the pending check, so
        // initializeFeedbackSceneDataQueue can start the next run at once.
        mFeedbackSceneDataQueue = null;
        mIsDataUploadingDone = true;
        Log.i(TAG, "dataUploadedSuccessFully");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constant.SceneActions.DATA_UPLOADED));
        // For example, three local actions during one run lead to exactly one new queue here.
        if (mActionPending) {
            mActionPending = false;
            initializeFeedbackSceneDataQueue(RewardDataUploadService.this);
        }
    }

    private void unRegisterLocationBroadCastReceiver() {
        // Guarded because the local manager is only set once registerLocationBroadCastReceiver has
        // run.
        if (mLocalBroadcastManager != null)
            mLocalBroadcastManager.unregisterReceiver(mLocalBroadCastReceiver);
    }

    /*************************************
     * Upload Feedback
     ************************************/
    private class FeedbackUploadAsync extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            // Each task calls the synchronized method, so tasks started by repeated connectivity
            // changes wait on the service's monitor instead of running in parallel.
            feedbackUpload();
            return null;
        }
    }

    /**
     * Uploads every stored feedback record of the logged-in user, one at a time. A record is
     * deleted, along with its image files, only after the server reports success. Records that
     * fail, get an empty response, or cannot be built stay stored for a later pass. Passes run
     * one at a time, so a pass reads the records only after the one before it has deleted its
     * uploaded ones.
     */
    private synchronized void feedbackUpload() {
        try {
            // With no stored user name the query runs with an empty user id.
            String userid = mSharedPreferences_Private.getString("sp_username", "");
            FeedbackDataModel dataModel = new FeedbackDataModel();
            List<FeedbackDataModel> list = dataModel.list(getApplicationContext(), 0, "UserId = ?", new String[]{userid});
            // A null list means there is nothing to send in this pass.
            if (list == null)
                return;
            MyBugfender.Log.w(TAG, "FeedbackDataModel " + list.size());
            for (FeedbackDataModel obj : list) {
                // Checked before each record, so destroying the service or logging out ends the
                // pass between records rather than mid-request.
                if (canStop()) {
                    stopSelf();
                    break;
                }

                if (obj != null) {
                    // Cleared first because getFeedbackMultipartBody appends to it; otherwise a
                    // success would also delete the images of earlier records.
                    if (imageFileLocation != null)
                        imageFileLocation.clear();
                    MultipartBody multipartBody = this.getFeedbackMultipartBody(obj.getJSONResponse());
                    // A null body (empty stored JSON or a parse error) skips the record, which
                    // stays stored.
                    if (multipartBody != null) {
                        // The listener only logs progress; for example 512 of 2048 bytes written
                        // gives 25.
                        RequestBody countingRequestBody = new CountingRequestBody(multipartBody, new CountingRequestBody.Listener() {
                            @Override
                            public void onRequestProgress(long bytesWritten, long contentLength) {
                                float percentage = 0;
                                try {
                                    percentage = bytesWritten * 100f / contentLength;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                MyBugfender.Log.w(TAG, "Percentage : " + (int) percentage);
                            }
                        });
                        // The URL comes from the stored prefix index, default 0, and the
                        // "survey/save" path; the call returns the response text on this
                        // background thread.
                        String response = new CommonUtils().OKHTTP_PostConnection(SurveySave.getURIV1(mSharedPreferences_Private.getInt("sp_prefix_index", 0), "survey/save"), countingRequestBody);
                        // An empty response leaves the record stored for a later pass.
                        if (!TextUtils.isEmpty(response)) {
                            SurveySaveModel surveySaveModel = null;
                            try {
                                // A no-permission response is turned into a failed result with the
                                // message "Token not valid", so it takes the failure branch below.
                                if (WebConfig.NoPermission(response)) {
                                    surveySaveModel = new SurveySaveModel();
                                    surveySaveModel.setSuccess(false);
                                    surveySaveModel.setMessage("Token not valid");
                                } else {
                                    // Parsing through JSONObject first means a response that is
                                    // not JSON throws, the model stays null and the record is
                                    // kept.
                                    JSONObject output = new JSONObject(response);
                                    Gson gson = new Gson();
                                    surveySaveModel = gson.fromJson(output.toString(), SurveySaveModel.class);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (surveySaveModel != null) {
                                if (surveySaveModel.getSuccess()) {
                                    MyBugfender.Log.d(TAG, "SurveySave Upload Successfully. Id : " + obj.getId());
                                    // The database row goes first, then the image files this
                                    // record attached; files already missing are skipped.
                                    obj.delete(getApplicationContext());
                                    if (imageFileLocation != null) {
                                        for (String path : imageFileLocation) {
                                            File file = new File(path);
                                            if (file.exists()) {
                                                boolean isDeleted = file.delete();
                                                MyBugfender.Log.d(TAG, "SurveySave Upload ImageFile isDeleted : " + isDeleted);
                                            }
                                        }
                                    }
                                } else {
                                    MyBugfender.Log.d(TAG, "SurveySave Fail To Upload. Id : " + obj.getId());
                                    // A failed record stays stored; only a message recognised as
                                    // an invalid token also clears the login preferences.
                                    if (LogoutUtils.isTokenInvaildCheck(surveySaveModel.getMessage())) {
                                        MyBugfender.Log.d(TAG, "SurveySave Fail TokenInvaild Then Logout");
                                        LogoutUtils.doClearLogoutPreferences(getApplicationContext());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception here ends the whole pass; records not yet reached wait for the next
            // connectivity change.
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Builds the form from a stored record's JSON: the auth token always, then each optional field
     * only when present, the detail arrays as JSON text, and the images as file parts. Returns
     * null on empty input or any exception, and records each image path in imageFileLocation as a
     * side effect.
     */
    private MultipartBody getFeedbackMultipartBody(String val) {
        try {
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
            multipartBuilder.setType(MultipartBody.FORM);

            // Empty stored JSON yields null, so the caller skips the record.
            if (TextUtils.isEmpty(val))
                return null;

            MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");
            JSONObject jsonObject = new JSONObject(val);
            // The token is read from preferences at send time rather than from the stored record;
            // an empty string is sent when none is stored.
            multipartBuilder.addFormDataPart("authToken", mSharedPreferences_Private.getString("sp_authtoken", ""));

            // The has and isNull checks mean a key mapped to JSON null is left out rather than
            // sent as text.
            if (jsonObject.has("locationId") && !jsonObject.isNull("locationId"))
                multipartBuilder.addFormDataPart("locationId", jsonObject.getString("locationId"));
            if (jsonObject.has("latitude") && !jsonObject.isNull("latitude"))
                multipartBuilder.addFormDataPart("latitude", jsonObject.getString("latitude"));
            if (jsonObject.has("longitude") && !jsonObject.isNull("longitude"))
                multipartBuilder.addFormDataPart("longitude", jsonObject.getString("longitude"));

            if (jsonObject.has("surveyTypeId") && !jsonObject.isNull("surveyTypeId"))
                multipartBuilder.addFormDataPart("surveyTypeId", jsonObject.getString("surveyTypeId"));

            if (jsonObject.has("surveyDateTime") && !jsonObject.isNull("surveyDateTime"))
                multipartBuilder.addFormDataPart("surveyDateTime", jsonObject.getString("surveyDateTime"));

            if (jsonObject.has("surveyDetail") && !jsonObject.isNull("surveyDetail")) {
                // If this value is not a JSON array, getJSONArray throws and the whole record
                // yields null.
                String detials = jsonObject.getJSONArray("surveyDetail").toString();
                multipartBuilder.addFormDataPart("surveyDetail", detials);
            }

            if (jsonObject.has("overAllFeedback") && !jsonObject.isNull("overAllFeedback"))
                multipartBuilder.addFormDataPart("overAllFeedback", jsonObject.getString("overAllFeedback"));

            if (jsonObject.has("opportunityDetail") && !jsonObject.isNull("opportunityDetail")) {
                String opportunityDetail = jsonObject.getJSONArray("opportunityDetail").toString();
                multipartBuilder.addFormDataPart("opportunityDetail", opportunityDetail);
            }

            if (jsonObject.has("QRCodeSearch") && !jsonObject.isNull("QRCodeSearch"))
                multipartBuilder.addFormDataPart("QRCodeSearch", jsonObject.getString("QRCodeSearch"));

            if (jsonObject.has("QRCodeCaptureTime") && !jsonObject.isNull("QRCodeCaptureTime"))
                multipartBuilder.addFormDataPart("QRCodeCaptureTime", jsonObject.getString("QRCodeCaptureTime"));

            if (jsonObject.has("ImageFile_List") && !jsonObject.isNull("ImageFile_List")) {
                JSONArray imageFileArrayObj = jsonObject.getJSONArray("ImageFile_List");
                // Each entry needs all three keys; a missing one throws and drops the whole form.
                for (int i = 0; i < imageFileArrayObj.length(); i++) {
                    JSONObject fileObj = imageFileArrayObj.getJSONObject(i);
                    String key = fileObj.getString("ImageFile_Key");
                    String name = fileObj.getString("ImageFile_Name");
                    String path = fileObj.getString("ImageFile_Path");
                    if (imageFileLocation != null)
                        imageFileLocation.add(path);
                    // Each part is named by ImageFile_Key, carries ImageFile_Name as its file
                    // name, has type image/jpg and takes its content from the file at the path.
                    multipartBuilder.addFormDataPart(key, name, RequestBody.create(MEDIA_TYPE_JPG, new File(path)));
                }
            }


            return multipartBuilder.build();

        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);

        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyBugfender.Log.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read because work starts from broadcasts.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service does not support binding.
        return null;
    }

    @Override
    public void onDestroy() {
        MyBugfender.Log.d(TAG, "onDestroy");

        //Unregister Receiver
        unRegisterBroadCastReceiver();
        unRegisterLocationBroadCastReceiver();

        // Set after the receivers are removed, so no new task starts, and a pass already running
        // stops at its next record.
        stopService = true;
        if (mFeedbackSceneDataQueue != null)
            mFeedbackSceneDataQueue.onDestroy();

        super.onDestroy();
    }

    /**
     * The service may stop once destroyed or once the user is no longer logged in.
     */
    private boolean canStop() {
        boolean isLogin = LogoutUtils.isLogin(mSharedPreferences_Private);
        return this.stopService || !isLogin;
    }
}
