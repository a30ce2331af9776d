/*
 * Robolectric tests for an employee's outlet visit: choosing a scene type, the camera activity's
 * blur check and retake, uploading a scene's pictures and showing its result, and keeping unsent
 * rows after a failed upload. openVisit() signs in as employee1, waits for the six outlets, loads
 * outlet OC101 from the local database and starts FeedbackActivity with it, holding the visit's
 * queued tasks until the scene types have arrived. addScene() then picks the first scene type and
 * answers the camera request with a hand-built reply, so the upload tests never run
 * CameraActivity. Uploads are awaited on the local SceneImageDataModel rows and on the visits the
 * backend recorded. Both helpers are static and package-visible, so other test classes in the
 * package can call them.
 */
package com.melretia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melretia.activity.FeedbackActivity;
import com.melretia.activity.HomeActivity;
import com.melretia.activity.R;
import com.melretia.database.model.SceneImageDataModel;
import com.melretia.database.model.StartSessionDataModel;
import com.melretia.feedbackscene.SceneDetailsActivity;
import com.melretia.feedbackscene.model.CameraResponse;
import com.melretia.ircamera.activities.CameraActivity;
import com.melretia.model.LocationModel;
import com.melretia.service.RewardDataUploadService;
import com.melretia.utility.Constant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScenesTest extends AppTest {

    /** Signs in as the employee and opens the visit of the first outlet, as the home's tap does. */
    static FeedbackActivity openVisit() throws Exception {
        HomeActivity home = signInToHome("employee1", "secret1");
        RecyclerView outlets = home.findViewById(R.id.outlets_recyclerview);
        waitFor(() -> outlets.getAdapter() != null && outlets.getAdapter().getItemCount() == 6);
        // get(0) throws if no outlet with that code is stored, which fails the test at this point.
        LocationModel outlet = new LocationModel().list(context(), 0, "OutletLocationCode = ? ", new String[]{"OC101"}).get(0);
        Intent intent = new Intent(context(), FeedbackActivity.class).putExtra("key_locationmodel", outlet);
        // Only create() runs, so the upload service exists when the visit starts.
        Robolectric.buildService(RewardDataUploadService.class).create();
        // The visit's tasks (its survey questions) wait until the scene types have answered.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        FeedbackActivity visit = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        // The scene types have answered once the session holds a scene_type value; until then the
        // visit's tasks stay queued.
        waitFor(() -> session().getString("scene_type", null) != null);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The executor is restored before the queued tasks run, so work they start runs normally.
        tasks.runAll();
        return visit;
    }

    /** Plays the camera app: writes the picture where the capture intent asks for it. */
    private static void takePicture(Intent capture, File picture) throws Exception {
        copy(picture, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void sceneTypesLoadAndAChoiceOpensTheCamera() throws Exception {
        FeedbackActivity visit = openVisit();
        visit.findViewById(R.id.add_scene_layout).performClick();
        RecyclerView types = ShadowDialog.getLatestDialog().findViewById(R.id.scene_type_recyclerview);
        // Measuring and laying out the list gives it view holders;
        // findViewHolderForAdapterPosition returns null for rows never laid out.
        types.measure(0, 0);
        types.layout(0, 0, 480, 800);
        assertEquals(3, types.getAdapter().getItemCount());
        TextView shelf = types.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.scene_name_textview);
        assertEquals("Shelf", shelf.getText().toString());
        shelf.performClick();
        // Choosing Shelf, at position 1, starts CameraActivity for a result with a JSON request
        // for its scene type and one capture.
        Intent camera = shadowOf(visit).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        JSONObject request = new JSONObject(camera.getStringExtra("cameraRequestJson"));
        assertEquals(2, request.getInt("sceneTypeId"));
        assertEquals(1, request.getInt("captureCount"));
    }

    @Test
    public void cameraRetakesABlurredPictureAndAnswersWithTheSharpOne() throws Exception {
        // Granting the camera permission before setup lets the activity go straight to the capture
        // intent read below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Intent request = new Intent(context(), CameraActivity.class).putExtra("cameraRequestJson", "{\"sceneTypeId\":1,\"captureCount\":1}");
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, request).setup().get();

        Intent first = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, first.getAction());
        // Both stripes are grey, so the picture has no contrast and is taken as blurred.
        takePicture(first, stripedPicture("blurred.png", Color.GRAY, Color.GRAY));
        shadowOf(camera).receiveResult(first, Activity.RESULT_OK, null);
        assertTrue(!camera.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The blurred shot shows a dialog and does not start a new capture at once.
        assertEquals(null, shadowOf(camera).peekNextStartedActivityForResult());
        // The retake capture starts only after the main looper has run three more seconds.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));

        Intent second = shadowOf(camera).getNextStartedActivityForResult().intent;
        takePicture(second, stripedPicture("sharp.png", Color.RED, Color.rgb(120, 0, 0)));
        // The sharp shot finishes the activity with RESULT_OK and a JSON reply holding one
        // picture, its file and a variance above 50.
        shadowOf(camera).receiveResult(second, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        CameraResponse response = new Gson().fromJson(shadowOf(camera).getResultIntent().getStringExtra("cameraResponse"), CameraResponse.class);
        assertTrue(response.success);
        assertEquals(1, response.data.length);
        assertTrue(new File(response.data[0].filePath).exists());
        assertTrue(Double.parseDouble(response.data[0].imageAttributes.imageVariance) > 50);
    }

    /** Hands the visit a camera reply for the first scene type with the given pictures. */
    static void addScene(FeedbackActivity visit, File... pictures) throws Exception {
        visit.findViewById(R.id.add_scene_layout).performClick();
        RecyclerView types = ShadowDialog.getLatestDialog().findViewById(R.id.scene_type_recyclerview);
        types.measure(0, 0);
        types.layout(0, 0, 480, 800);
        types.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.scene_name_textview).performClick();
        Intent camera = shadowOf(visit).getNextStartedActivityForResult().intent;
        StringBuilder data = new StringBuilder();
        // Builds one data entry per picture, numbered from 1, with a fixed capture time and a
        // variance of 900; entries after the first are comma-separated, and no pictures gives an
        // empty array.
        for (int i = 0; i < pictures.length; i++) {
            data.append(i == 0 ? "" : ",").append("{\"imageNumber\":").append(i + 1).append(",\"captureTime\":1,\"filePath\":\"")
                    .append(pictures[i].getAbsolutePath()).append("\",\"imageAttributes\":{\"imageVariance\":900}}");
        }
        shadowOf(visit).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("cameraResponse", "{\"success\":true,\"data\":[" + data + "]}"));
    }

    @Test
    public void twoPicturesAreUploadedAndTheSceneResultIsShown() throws Exception {
        FeedbackActivity visit = openVisit();
        addScene(visit, stripedPicture("red.png", Color.RED, Color.rgb(150, 0, 0)), stripedPicture("green.png", Color.GREEN, Color.rgb(0, 150, 0)));
        // Waits until no stored picture is still unsent, then expects one visit at the backend.
        waitFor(() -> new SceneImageDataModel().list(context(), 0, "isUploaded = ?", new String[]{"0"}).isEmpty());
        assertEquals(1, backend.visits.size());

        RecyclerView scenes = visit.findViewById(R.id.scene_recyclerview);
        // Measuring and laying out inside the condition rebinds the rows on each check, as the
        // status changes while the scene is processed.
        waitFor(() -> {
            scenes.measure(0, 0);
            scenes.layout(0, 0, 480, 2000);
            return ":Processed".equals(((TextView) scenes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.scene_status_textview)).getText().toString());
        });
        scenes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.scene_layout).performClick();
        // The scene tap starts SceneDetailsActivity, which the test builds from the recorded
        // intent.
        Intent details = shadowOf(visit).getNextStartedActivity();
        assertEquals(SceneDetailsActivity.class.getName(), details.getComponent().getClassName());

        SceneDetailsActivity detailsActivity = Robolectric.buildActivity(SceneDetailsActivity.class, details).setup().get();
        RecyclerView facings = detailsActivity.findViewById(R.id.scene_details_recyclerView);
        // The details list is filled asynchronously, so it is awaited before its two product rows
        // are read.
        waitFor(() -> facings.getAdapter() != null && facings.getAdapter().getItemCount() == 2);
        facings.measure(0, 0);
        facings.layout(0, 0, 480, 2000);
        assertEquals("Cola 300ml", ((TextView) facings.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.coke_title_textview)).getText().toString());
        assertEquals("Lemon 300ml", ((TextView) facings.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.coke_title_textview)).getText().toString());
        // A processed scene is no partial result: its uploaded and processed counts stay hidden.
        assertEquals(View.GONE, detailsActivity.findViewById(R.id.scene_uploaded_layout).getVisibility());
        assertEquals(View.GONE, detailsActivity.findViewById(R.id.scene_processed_layout).getVisibility());
    }

    @Test
    public void aFailedUploadKeepsTheRowsForTheNextRun() throws Exception {
        FeedbackActivity visit = openVisit();
        // A one-element array lets the anonymous receiver count DATA_UPLOADED broadcasts.
        final int[] runs = {0};
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                runs[0]++;
            }
        }, new IntentFilter(Constant.SceneActions.DATA_UPLOADED));
        // Pointing the server at port 1 on the loopback makes this upload fail, while a
        // DATA_UPLOADED broadcast is still sent for the run.
        System.setProperty("melretia.server", "http://127.0.0.1:1");
        addScene(visit, stripedPicture("red.png", Color.RED, Color.rgb(150, 0, 0)));
        waitFor(() -> runs[0] == 1);
        // The failed run leaves the picture unsent and records no visit.
        assertEquals(1, new SceneImageDataModel().list(context(), 0, "isUploaded = ?", new String[]{"0"}).size());
        assertEquals(0, backend.visits.size());

        System.setProperty("melretia.server", backend.url());
        // After the server is restored, an upload_image broadcast starts another run, which sends
        // the kept picture and marks session rows as uploaded.
        LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent("upload_image"));
        waitFor(() -> runs[0] == 2);
        assertTrue(new SceneImageDataModel().list(context(), 0, "isUploaded = ?", new String[]{"0"}).isEmpty());
        assertEquals(1, backend.visits.size());
        assertNotEquals(0, new StartSessionDataModel().list(context(), 0, "isUploaded = ?", new String[]{"1"}).size());
    }
}
