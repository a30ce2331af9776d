/*
 * Robolectric tests of a single outlet visit, each opened through ScenesTest.openVisit. They check
 * the outlet details shown and the session row written when the visit opens. They also play outlet
 * pictures from the camera or gallery through the crop screen, answer the survey, submit, and
 * report an issue. A submitted visit is first kept in local tables, and each connectivity
 * broadcast then uploads it to the backend. takeOutletPicture plays, in order, the chooser dialog,
 * the camera or gallery result and the crop screen's result, as the visit expects them.
 */
package com.melretia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melretia.activity.FeedbackActivity;
import com.melretia.activity.IssueActivity;
import com.melretia.activity.MediaGalleryActivity;
import com.melretia.feedbackscene.SceneDetailsActivity;
import com.melretia.model.MediaGalleryModel;
import com.melretia.activity.R;
import com.melretia.database.model.EndSessionDataModel;
import com.melretia.database.model.FeedbackDataModel;
import com.melretia.database.model.StartSessionDataModel;
import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends AppTest {


    /** Picks a picture for the view through the camera (or the gallery), then plays the crop screen. */
    private static void takeOutletPicture(FeedbackActivity visit, int viewId, boolean camera, File picture) throws Exception {
        // Tapping the view opens a chooser dialog; its camera or gallery entry then starts the
        // picking activity for a result.
        visit.findViewById(viewId).performClick();
        ShadowDialog.getLatestDialog().findViewById(camera ? R.id.txt_camera : R.id.txt_gallery).performClick();
        Intent pick = shadowOf(visit).getNextStartedActivityForResult().intent;
        if (camera) {
            // For the camera, the visit passes the target URI in EXTRA_OUTPUT. The picture is
            // written there, and the result carries no data intent, as camera apps answer in that
            // case.
            copy(picture, pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            shadowOf(visit).receiveResult(pick, Activity.RESULT_OK, null);
        } else {
            // For the gallery, the picked picture comes back as the data URI of the result intent.
            shadowOf(visit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        }
        // The visit then starts the crop screen for its own result.
        Intent crop = shadowOf(visit).getNextStartedActivityForResult().intent;
        // The cropper is only created, never resumed or shown. Whatever result code and intent it
        // holds at that point are handed back to the visit as its answer.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
        shadowOf(visit).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    @Test
    public void visitShowsTheOutletAndStartsItsSession() throws Exception {
        FeedbackActivity visit = ScenesTest.openVisit();
        assertEquals("Asha General Store", ((TextView) visit.findViewById(R.id.txt_locationName)).getText().toString());
        assertEquals("Sales rep: Ravi Kumar", ((TextView) visit.findViewById(R.id.txt_locationSalesRep)).getText().toString());
        // Opening the visit writes a session-start row whose outlet number is that of the visited
        // outlet.
        assertEquals("OC101", new StartSessionDataModel().list(context()).get(0).outletNumber);
    }

    @Test
    public void aWholeVisitReachesTheBackend() throws Exception {
        FeedbackActivity visit = ScenesTest.openVisit();
        ScenesTest.addScene(visit, stripedPicture("red.png", Color.RED, Color.rgb(150, 0, 0)));

        // The front picture is uploaded on its own. The test waits until the backend's first
        // outlet has a logo URL under /images/.
        takeOutletPicture(visit, R.id.img_locationLogoUrl, true, stripedPicture("front.png", Color.BLUE, Color.rgb(0, 0, 150)));
        waitFor(() -> backend.data().getAsJsonArray("outlets").get(0).getAsJsonObject().get("locationLogoUrl").getAsString().contains("/images/"));
        takeOutletPicture(visit, R.id.llay_addmoreimage, false, stripedPicture("inside.png", Color.GREEN, Color.rgb(0, 150, 0)));
        android.widget.LinearLayout strip = visit.findViewById(R.id.llay_addmoreimage_container);
        // A gallery picture for "add more" appears as one child in the strip of extra pictures.
        waitFor(() -> strip.getChildCount() == 1);

        android.widget.LinearLayout survey = visit.findViewById(R.id.llay_give_your_feedback);
        // The survey's questions are added as child views once loaded; two are expected, and the
        // first is answered with its yes/no switch.
        waitFor(() -> survey.getChildCount() == 2);
        ((Switch) survey.getChildAt(0).findViewById(R.id.switch_yesno)).setChecked(true);

        visit.findViewById(R.id.txt_submit).performClick();
        waitFor(visit::isFinishing);
        // Submitting finishes the visit and leaves one end-session row and one feedback row in the
        // local tables; nothing has been sent yet.
        assertEquals(1, new EndSessionDataModel().list(context()).size());
        assertEquals(1, new FeedbackDataModel().list(context()).size());

        // A connectivity broadcast starts the upload. The wait requires both one survey on the
        // backend and an empty local feedback table, so the row is deleted only after it was sent.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> backend.surveys.size() == 1 && new FeedbackDataModel().list(context()).isEmpty());
        JsonObject saved = backend.surveys.get(0);
        // The outlet opened by openVisit has code OC101, and the survey is sent with locationId
        // "101".
        assertEquals("101", saved.get("locationId").getAsString());
        assertEquals("employee1", saved.get("userName").getAsString());
        // surveyDetail holds a JSON array encoded as a string inside the JSON body, so it is
        // parsed a second time. Its first entry is question 11, answered "Yes" by the checked
        // switch.
        JSONArray answers = new JSONArray(saved.get("surveyDetail").getAsString());
        assertEquals(11, answers.getJSONObject(0).getInt("surveyQuestionId"));
        assertEquals("Yes", answers.getJSONObject(0).getString("response"));
        // The visit record shows up on the backend before its end time does, so the wait checks
        // for sessionEndTime. Aborted is "false" because the visit was submitted, not left with
        // back.
        waitFor(() -> backend.visits.size() == 1 && backend.visits.values().iterator().next().has("sessionEndTime"));
        assertEquals("false", backend.visits.values().iterator().next().get("aborted").getAsString());
    }

    @Test
    public void sceneImageSummaryAndIssueReportOpenTheirScreens() throws Exception {
        FeedbackActivity visit = ScenesTest.openVisit();
        ScenesTest.addScene(visit, stripedPicture("red.png", Color.RED, Color.rgb(150, 0, 0)));
        RecyclerView scenes = visit.findViewById(R.id.scene_recyclerview);
        // The scene list and the nested picture list are each measured and laid out, so that their
        // first view holders exist to be clicked.
        scenes.measure(0, 0);
        scenes.layout(0, 0, 480, 2000);
        RecyclerView pictures = scenes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.scene_image_recyclerview);
        pictures.measure(0, 0);
        pictures.layout(0, 0, 480, 200);
        pictures.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.scene_imageview).performClick();
        Intent gallery = shadowOf(visit).getNextStartedActivity();
        assertEquals(MediaGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery receives a MediaGalleryModel, and its first image URL points at the file
        // that was added as the scene.
        assertTrue(((MediaGalleryModel) gallery.getSerializableExtra("key_model")).getLocationImages().get(0).getLocationImageUrl().endsWith("red.png"));

        visit.findViewById(R.id.summary_layout).performClick();
        assertEquals(SceneDetailsActivity.class.getName(), shadowOf(visit).getNextStartedActivity().getComponent().getClassName());

        android.widget.LinearLayout survey = visit.findViewById(R.id.llay_give_your_feedback);
        // The test waits for both survey questions before reporting an issue.
        waitFor(() -> survey.getChildCount() == 2);
        visit.findViewById(R.id.txt_report_new_issue).performClick();
        Intent report = shadowOf(visit).getNextStartedActivityForResult().intent;
        IssueActivity issue = Robolectric.buildActivity(IssueActivity.class, report).setup().get();
        ((android.widget.EditText) issue.findViewById(R.id.edt_issue_description)).setText("Door seal broken");
        issue.findViewById(R.id.btn_issue_save).performClick();
        // Only a description is typed, yet the issue row added to the visit shows the type "Cooler
        // not working".
        shadowOf(visit).receiveResult(report, shadowOf(issue).getResultCode(), shadowOf(issue).getResultIntent());
        android.widget.LinearLayout issues = visit.findViewById(R.id.llay_issue);
        assertEquals("Cooler not working", ((TextView) issues.getChildAt(0).findViewById(R.id.txt_issue_type)).getText().toString());
    }

    @Test
    public void backAsksBeforeEndingTheVisit() throws Exception {
        FeedbackActivity visit = ScenesTest.openVisit();
        // Both key-down and key-up are dispatched, as a device sends them, so the activity's back
        // handling runs on the key-up.
        visit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        visit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(visit.getString(R.string.end_session_alert_msg), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The confirmation dialog alone does not end the visit; it finishes only after the
        // positive button.
        assertTrue(!visit.isFinishing());
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(visit.isFinishing());
        // Leaving through back stores the session end with aborted set.
        assertTrue(new EndSessionDataModel().list(context()).get(0).aborted);
    }

    @Test
    public void aSurveyThatFailsToUploadIsKeptForTheNextTry() throws Exception {
        FeedbackActivity visit = ScenesTest.openVisit();
        visit.findViewById(R.id.txt_submit).performClick();
        waitFor(visit::isFinishing);
        // Points the app at port 1 on the loopback address, where nothing serves the upload, so
        // the attempt fails.
        System.setProperty("melretia.server", "http://127.0.0.1:1");
        // The upload runs on AsyncTask's shared pool. A failure leaves no trace on the backend, so
        // the pool's completed-task count is what tells when the attempt has ended.
        ThreadPoolExecutor uploads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long finished = uploads.getCompletedTaskCount();
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits for at least one more finished task, with none running or queued, before checking
        // that the failed survey is still stored.
        waitFor(() -> uploads.getCompletedTaskCount() > finished && uploads.getActiveCount() == 0 && uploads.getQueue().isEmpty());
        assertEquals(1, new FeedbackDataModel().list(context()).size());
        assertEquals(0, backend.surveys.size());
        System.setProperty("melretia.server", backend.url());
        // Two connectivity changes in a row: the second pass must not send the survey again.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waiting for an idle pool, and not only an empty table, lets both passes finish before
        // counting. Exactly one survey on the backend shows the second pass did not resend it.
        waitFor(() -> new FeedbackDataModel().list(context()).isEmpty() && uploads.getActiveCount() == 0 && uploads.getQueue().isEmpty());
        assertEquals(1, backend.surveys.size());
    }
}
