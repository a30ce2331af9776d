/*
 * Robolectric tests for the retailer's home screen: the header, leaderboard and out-of-stock rows,
 * refresh, the active promotion card with QR redemption, name and photo edits, the badges dialog
 * and its level header, the VirtualHub upload service, the cooler photo, and the order, cooler and
 * earnings screens opened from its tiles. open() signs in as retailer1 and waits until the
 * leaderboard has three rows and the out-of-stock container two, so the home's loading has
 * finished before any test clicks. Tests change backend records through user() or backend, trigger
 * a reload in the UI, and then wait for the views or the stored login model to follow. header()
 * builds the badge adapter without the home screen to check the level rules alone.
 */
package com.melretia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melretia.activity.HomeActivity;
import com.melretia.activity.R;
import com.melretia.adapter.UserBadgeRecordListAdapter;
import com.melretia.fragment.FragmentEarningsPoints;
import com.melretia.fragment.retailer.FragmentOrderRetailer;
import com.melretia.fragment.retailer.FragmentRetailerCoolerStatus;
import com.melretia.model.BadgeRecordModel;
import com.melretia.services.UploadDataService;
import com.melretia.utility.GsonParserUtils;
import com.melretia.view.DonutProgress;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RetailerHomeTest extends AppTest {

    /**
     * Set by open(); tests read views through it.
     */
    private HomeActivity home;

    private HomeActivity open() throws Exception {
        home = signInToHome("retailer1", "secret2");
        LinearLayout leaders = home.findViewById(R.id.llay_leaderboard_container);
        // Waiting on both containers covers the two separate loads that fill them.
        waitFor(() -> leaders.getChildCount() == 3 && ((LinearLayout) home.findViewById(R.id.llay_chilled_oss_sku_in_cooler_container)).getChildCount() == 2);
        return home;
    }

    private static JsonObject user(String userName) {
        return backend.find("users", "userName", userName);
    }

    /**
     * Throws if the id is missing or is not a TextView, which fails the test at the lookup.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }


    @Test
    public void headerAndRefreshChainShowUserLeadersAndOutOfStock() throws Exception {
        open();
        // Reading from the decor view finds header views anywhere in the window. The stored first
        // name "Asha" is shown upper-cased with the last name.
        assertEquals("ASHA MEHTA", text(home.getWindow().getDecorView(), R.id.txt_user_name));
        assertEquals("1250", text(home.getWindow().getDecorView(), R.id.txt_coin_count));
        assertEquals("#3", text(home.getWindow().getDecorView(), R.id.txt_rank_level));
        LinearLayout leaders = home.findViewById(R.id.llay_leaderboard_container);
        assertEquals("Kiran Rao", text(leaders.getChildAt(0), R.id.txt_leader_name));
        assertEquals("1", text(leaders.getChildAt(0), R.id.txt_leader_rank));
        assertEquals("Cola 300ml", text(((LinearLayout) home.findViewById(R.id.llay_chilled_oss_sku_in_cooler_container)).getChildAt(0), R.id.txt_oos_sku_name));

        // The backend's points change first; the refresh must fetch them again and also rewrite
        // the saved login model, as the next two checks show.
        user("retailer1").addProperty("totalPoints", 1300);
        home.findViewById(R.id.img_refresh).performClick();
        waitFor(() -> "1300".equals(text(home.getWindow().getDecorView(), R.id.txt_coin_count)));
        assertEquals(1300, (int) GsonParserUtils.getUserLoginModel(context()).getTotalPoints());
    }

    @Test
    public void activePromotionCardAndQrRedeem() throws Exception {
        open();
        waitFor(() -> home.findViewById(R.id.rl_activated_promotion).getVisibility() == View.VISIBLE);
        assertEquals("Lemon two for one", text(home.getWindow().getDecorView(), R.id.tv_detail_title));

        // Each pair is a scanned code and the toast it must produce: a redeemable promotion, an
        // inactive one and an unknown code.
        String[][] scans = {{"BC-LEMON-2", "Promotion redeemed"}, {"BC-COLA-1", "Promotion is not active"}, {"NOPE", "Unknown promotion code"}};
        for (String[] scan : scans) {
            home.findViewById(R.id.img_qrcode_scan).performClick();
            // The scanner is started for a result, and receiveResult hands back a SCAN_RESULT
            // extra as a scanner would.
            Intent scanner = shadowOf(home).getNextStartedActivityForResult().intent;
            shadowOf(home).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", scan[0]));
            waitFor(() -> scan[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        // Reads the second stored promotion's redemption count after the loop.
        assertEquals("6", backend.data().getAsJsonArray("promotions").get(1).getAsJsonObject().get("CountRedeemed").getAsString());
    }

    @Test
    public void nameChangeRefusesABlankNameAndSavesAFullOne() throws Exception {
        open();
        home.findViewById(R.id.img_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_firstname)).setText(" ");
        ((EditText) dialog.findViewById(R.id.edt_lastname)).setText("Menon");
        // A first name of a single space counts as blank: the dialog stays open and the backend
        // keeps the old first name.
        dialog.findViewById(R.id.txt_submit).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Asha", user("retailer1").get("firstName").getAsString());

        ((EditText) dialog.findViewById(R.id.edt_firstname)).setText("Asha");
        dialog.findViewById(R.id.txt_submit).performClick();
        waitFor(() -> "Menon".equals(user("retailer1").get("lastName").getAsString()));
        waitFor(() -> "ASHA MENON".equals(text(home.getWindow().getDecorView(), R.id.txt_user_name)));
    }

    @Test
    public void profilePhotoIsChangedThenRemoved() throws Exception {
        open();
        home.findViewById(R.id.img_add_your_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_gallery).performClick();
        Intent gallery = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(stripedPicture("me.png", Color.YELLOW, Color.rgb(150, 150, 0)))));
        // After the gallery reply the home starts a crop activity for a result.
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        // Only create() runs; its result code and intent are read right afterwards and fed back to
        // the home.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
        shadowOf(home).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Passes only once the backend holds an uploaded image path and the saved login model has
        // an image URL.
        waitFor(() -> user("retailer1").has("profileImageURL") && user("retailer1").get("profileImageURL").getAsString().contains("/images/")
                && GsonParserUtils.getUserLoginModel(context()).getProfileImageURL() != null);

        home.findViewById(R.id.img_add_your_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_remove_image).performClick();
        // Removing the photo stores an empty URL in the backend.
        waitFor(() -> user("retailer1").get("profileImageURL").getAsString().isEmpty());
    }

    @Test
    public void badgesShowTheLevelsAgainstTheUsersCoins() throws Exception {
        open();
        home.findViewById(R.id.llay_achievement_level_container).performClick();
        // The list is found by walking the dialog's views, not by id, and the wait covers the
        // dialog and its list appearing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        ListView badges = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(6, badges.getAdapter().getCount());
        // Position 2 is the Silver level; getView with a null convertView inflates a fresh row.
        assertEquals("Silver", text(badges.getAdapter().getView(2, null, badges), R.id.tvBadgesName));
        assertEquals("1500 points to achieve", text(badges.getAdapter().getView(2, null, badges), R.id.tvPointsToAchieve));
    }

    /**
     * Depth-first search returning the first ListView in child order, the view itself first;
     * returns null when the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The header's arc and next level for a retailer's coins (the badge level rules). */
    private static String[] header(int earned, int need) {
        List<BadgeRecordModel> rows = new ArrayList<>();
        // The single null row stands for position 0, the header, which is built from the earned
        // and needed coins passed to the adapter, not from a row model.
        rows.add(null);
        UserBadgeRecordListAdapter adapter = new UserBadgeRecordListAdapter(RuntimeEnvironment.getApplication(), rows, earned, need, true);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        View header = adapter.getView(0, null, new LinearLayout(screen));
        // Attaching the header to a live activity lets its views run main-thread work.
        screen.setContentView(header);
        // Runs main-looper work posted for up to one second, so the progress read next is the
        // value the header settles on.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return new String[]{String.valueOf(((DonutProgress) header.findViewById(R.id.donut_progress)).getProgress()), text(header, R.id.tvYouNeedTo)};
    }

    @Test
    public void badgeLevelRules() {
        // Each call gives the arc value and the message for one coin total; the expected values
        // are those of the level rules.
        String[] bronze = header(250, 250);
        assertEquals("225", bronze[0]);
        assertEquals("You need 250 more coins to reach Bronze", bronze[1]);
        String[] silver = header(1250, 750);
        // The expected arc is 1125, written as the sum 675 + 450.
        assertEquals(String.valueOf(675 + 450), silver[0]);
        assertEquals("You need 750 more coins to reach Gold", silver[1]);
        String[] diamond = header(4000, 0);
        assertEquals("3150", diamond[0]);
        assertEquals("You have reached the Diamond level", diamond[1]);
        // No coins gives an empty arc.
        assertEquals("0", header(0, 500)[0]);
    }

    @Test
    public void hubTilesHandTheRetailerToTheVirtualHubAndRunIt() throws Exception {
        // hubDevice() runs before sign-in, so the first refresh already hands the retailer to the
        // VirtualHub.
        hubDevice();
        open();
        // The refresh hands the retailer to the VirtualHub, whose start receiver starts the service.
        ServiceController<UploadDataService> service = Robolectric.buildService(UploadDataService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        runCycle();
        // One cycle leaves one hubInfo record with the user and version, two pings and one device
        // data upload.
        assertEquals("retailer1", backend.hub.hubInfo.get(0).get("userName").getAsString());
        assertEquals("1.3.52", backend.hub.hubInfo.get(0).get("version").getAsString());
        assertEquals(2, backend.hub.pings.size());
        assertEquals(1, backend.hub.deviceData.size());

        // A tap while the service runs stops it and starts it again: another upload, at once.
        home.findViewById(R.id.rlay_uploadData).performClick();
        // The tap first stops the running service; destroying the old controller mirrors that stop
        // before the restart.
        assertEquals(UploadDataService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        Robolectric.buildService(UploadDataService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        runCycle();
        // The second cycle adds one more hubInfo record and two more pings.
        assertEquals(2, backend.hub.hubInfo.size());
        assertEquals(4, backend.hub.pings.size());

        home.findViewById(R.id.rlay_coolerimage).performClick();
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Plays the camera: the picture is written to the output Uri, so the result carries no
        // data intent.
        copy(stripedPicture("cooler.png", Color.RED, Color.rgb(150, 0, 0)), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> backend.coolerImages.size() == 1);
        // The uploaded cooler image is tagged with the retailer's outlet.
        assertEquals("101", backend.coolerImages.get(0).get("outletId").getAsString());
    }

    @Test
    public void orderTileOrdersOutOfStockProducts() throws Exception {
        open();
        home.findViewById(R.id.llay_oss_order).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof FragmentOrderRetailer);
        LinearLayout products = home.findViewById(R.id.llay_order_products);
        // Waits for the two out-of-stock products to be listed; only the second row gets a
        // quantity.
        waitFor(() -> products.getChildCount() == 2);
        ((EditText) products.getChildAt(1).findViewById(R.id.edt_order_quantity)).setText("24");
        home.findViewById(R.id.btn_place_order).performClick();
        LinearLayout orders = home.findViewById(R.id.llay_order_list);
        waitFor(() -> orders.getChildCount() == 1);
        assertEquals("Order 1: 24 items, Placed", ((TextView) orders.getChildAt(0)).getText().toString());
        // The first ordered item is the product of row 1, the row given a quantity.
        assertEquals("Orange 500ml", backend.orders.get(0).getAsJsonArray("items").get(0).getAsJsonObject().get("productName").getAsString());
    }

    @Test
    public void coolerTileShowsWhatTheHubReported() throws Exception {
        // One stored ping, for the first cooler's MAC, before the home loads; the second cooler
        // gets none.
        JsonObject ping = new JsonObject();
        ping.addProperty("mac", "24DA11000001");
        ping.addProperty("rssi", -60);
        ping.addProperty("advertisement", 4);
        ping.addProperty("lastSeen", 1797552000L);
        backend.hub.pings.add(ping);
        open();
        home.findViewById(R.id.rl_my_cooler).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof FragmentRetailerCoolerStatus);
        LinearLayout coolers = home.findViewById(R.id.llay_cooler_status_container);
        waitFor(() -> coolers.getChildCount() == 2);
        // The pattern leaves the day's last digit and the time open, as the shown time depends on
        // the default time zone.
        assertTrue(((TextView) coolers.getChildAt(0)).getText().toString().matches("3000001: Door open, last seen 2026-12-1\\d \\d\\d:\\d\\d, signal -60 dBm"));
        // A cooler with no ping shows not seen, never, and a signal of 0.
        assertEquals("3000002: Not seen, last seen never, signal 0 dBm", ((TextView) coolers.getChildAt(1)).getText().toString());
    }

    /**
     * Native graphics make measureText depend on the real typeface, which the font check below
     * needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void earningsPointsListTheUsersPoints() throws Exception {
        open();
        // Left for the points while the home reloads its promotion card, and left again while the
        // points load: no reply reaches a screen that is gone, and no loading dialog stays.
        home.findViewById(R.id.img_refresh).performClick();
        // With the AsyncTask executor paused, the points fragment's load stays queued while the
        // fragment is replaced.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        home.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, FragmentEarningsPoints.newInstance(null)).commitNow();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Its text is in the app's regular font, from the font file, not in the system's.
        View spinner = loading.findViewById(android.R.id.progress);
        Spanned message = (Spanned) ((TextView) ((View) spinner.getParent()).findViewById(android.R.id.message)).getText();
        TextPaint paint = new TextPaint();
        // Index [0] throws when the message carries no metric-affecting span; applying the span's
        // font to a fresh paint changes the measured width from the default.
        message.getSpans(0, message.length(), MetricAffectingSpan.class)[0].updateDrawState(paint);
        assertNotEquals(new TextPaint().measureText("Loading"), paint.measureText("Loading"), 0.01);
        // Replacing the fragment a second time must dismiss the first one's loading dialog.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, FragmentEarningsPoints.newInstance(null)).commitNow();
        assertFalse(loading.isShowing());
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Runs the queued loads only after both fragment swaps, so late replies meet screens that
        // are gone; the current fragment then fills its list.
        tasks.runAll();
        LinearLayout points = home.findViewById(R.id.llay_earningspoints_container);
        waitFor(() -> points.getChildCount() == 2);
        assertEquals("Promotion redeemed", text(points.getChildAt(0), R.id.txt_earnings_description));
        assertEquals("+50", text(points.getChildAt(0), R.id.txt_earnings_points));
    }
}
