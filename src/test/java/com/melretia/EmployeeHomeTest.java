/*
 * Robolectric tests of the signed-in employee's home screen, run against the local backend that
 * AppTest resets before each test. Almost every test begins with openHome, which signs in as
 * employee1 and waits for the outlet list to reach its six rows. The tests then check that outlets
 * are stored in the local table, that the search filters work, and that a QR code finds one
 * outlet. They also cover the address shown for a simulated location, the taps that open other
 * screens, and the answers to permission requests. The helpers all read the shared home field, so
 * openHome or signInToHome must set it first.
 */
package com.melretia;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.client.android.CaptureActivity;
import com.melretia.activity.FeedbackActivity;
import com.melretia.activity.HomeActivity;
import com.melretia.activity.NearestStoreActivity;
import com.melretia.activity.R;
import com.melretia.database.model.StartSessionDataModel;
import com.melretia.fragment.FragmentHome2;
import com.melretia.fragment.FragmentProfile;
import com.melretia.model.LocationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmployeeHomeTest extends AppTest {

    /**
     * The activity under test. openHome sets it, and some tests replace it when they rebuild the
     * home from the same intent; every helper reads it.
     */
    private HomeActivity home;

    private RecyclerView outlets() {
        return home.findViewById(R.id.outlets_recyclerview);
    }

    private HomeActivity openHome() throws Exception {
        home = signInToHome("employee1", "secret1");
        // The download runs off the main thread, so the test polls until the adapter exists and
        // holds all six outlets rather than asserting at once.
        waitFor(() -> outlets().getAdapter() != null && outlets().getAdapter().getItemCount() == 6);
        return home;
    }

    /**
     * Reads the outlet's name from the row at that adapter position; the result depends on the
     * list's current filter.
     */
    private String outletName(int position) {
        return rowText(position, R.id.txt_locationName);
    }

    private String rowText(int position, int id) {
        RecyclerView list = outlets();
        // A RecyclerView binds view holders only during layout, so the list is measured and laid
        // out in a 4000-pixel-tall frame first. Without this, findViewHolderForAdapterPosition
        // returns null and the cast below throws.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private void search(int filterId, String text) throws Exception {
        // Plays the search panel in order: open it, choose the field to filter on, type the text,
        // then submit.
        home.findViewById(R.id.img_search).performClick();
        home.findViewById(filterId).performClick();
        ((EditText) home.findViewById(R.id.edt_searchfilter_searchtext)).setText(text);
        home.findViewById(R.id.txt_searchfilter_search).performClick();
    }

    @Test
    public void outletsAreDownloadedIntoTheTableAndListed() throws Exception {
        openHome();
        assertEquals("Outlets (6)", ((TextView) home.findViewById(R.id.txt_nearest_outlets)).getText().toString());
        // Reads the outlet back from the app's local table by its outlet code. This shows the
        // download was stored in the table, not only displayed; exactly one row is expected, so
        // the outlet was not stored twice.
        List<LocationModel> stored = new LocationModel().list(context(), 0, "OutletLocationCode = ? ", new String[]{"OC106"});
        assertEquals(1, stored.size());
        assertEquals("Colaba Deli", stored.get(0).getLocationName());
        assertEquals("9 Colaba Causeway", stored.get(0).getStreetAddress());
        // Latitude is a double, so it is compared with a tiny tolerance instead of exactly.
        assertEquals(18.9067, stored.get(0).getLatitude(), 1e-9);
        assertEquals(15f, stored.get(0).getLastSurveyPoints(), 0);
        assertEquals("Meera Iyer", stored.get(0).getLocationSalesRep());
        // Each row shows the type and last survey that the server sent, through the table.
        for (int i = 0; i < 6; i++) {
            // Looks up the backend's record by the name the row shows, so the check does not
            // depend on the order of the rows.
            JsonObject outlet = backend.find("outlets", "locationName", outletName(i));
            assertEquals(outlet.get("locationType").getAsString(), rowText(i, R.id.txt_locationType));
            assertEquals(outlet.get("lastSurvey").getAsString(), rowText(i, R.id.txt_lastSurvey));
        }
    }

    @Test
    public void anOutletThatCannotBeStoredLeavesTheTableUsable() throws Exception {
        openHome();
        // Removes the street address from the backend's copy of one outlet, so the next download
        // serves a record without it.
        backend.find("outlets", "locationName", "Colaba Deli").remove("streetAddress");
        // Opened again, its download's page fails to store (the server answers once it is up).
        synchronized (backend) {
            home = Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup().get();
        }
        // The toast's text is the only sign of the failed store that the test checks;
        // String.valueOf guards against no toast having been shown yet.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("bind value"));
        // The visit's next write, from another thread, still goes through.
        FutureTask<Void> save = new FutureTask<>(() -> new StartSessionDataModel().save(context()), null);
        new Thread(save).start();
        save.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void searchFiltersByTheChosenField() throws Exception {
        openHome();
        // Each search runs against the full outlet list, not the previous result. Postal code
        // 400050 gives 2 rows, customer "deli" gives 1, and sales rep "meera" then gives 3, more
        // than the single row before it.
        search(R.id.txt_searchfilter_postalcode, "400050");
        waitFor(() -> outlets().getAdapter().getItemCount() == 2);
        // The lower-case "deli" matches "Colaba Deli", so the customer search ignores case.
        search(R.id.txt_searchfilter_customer, "deli");
        waitFor(() -> outlets().getAdapter().getItemCount() == 1);
        assertEquals("Colaba Deli", outletName(0));
        assertEquals("Deli", rowText(0, R.id.txt_locationType));
        assertEquals("2026-12-10", rowText(0, R.id.txt_lastSurvey));
        search(R.id.txt_searchfilter_salesrep, "meera");
        waitFor(() -> outlets().getAdapter().getItemCount() == 3);
    }

    @Test
    public void qrCodeFindsTheOutletAndBadCodesAreRefused() throws Exception {
        openHome();
        home.findViewById(R.id.img_qrscanner).performClick();
        // The scanner button starts the ZXing CaptureActivity for a result.
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        CaptureActivity scanner = org.robolectric.Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        ((EditText) scanner.findViewById(android.R.id.edit)).setText("AB~ OC103 ");
        scanner.findViewById(android.R.id.button1).performClick();
        // Hands the scanner's result intent back to the home, as the system does when a
        // started-for-result activity finishes.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        waitFor(() -> outlets().getAdapter().getItemCount() == 1);
        assertEquals("Juhu Beach Cafe", outletName(0));

        // One code has the wrong prefix, and one has the right prefix with only blanks after it;
        // both must be refused.
        for (String bad : new String[]{"XY~OC103", "AB~  "}) {
            home.findViewById(R.id.img_qrscanner).performClick();
            // Here the scanner screen is skipped, and the home gets only a SCAN_RESULT extra, the
            // key the result is read from.
            shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", bad));
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Invalid QRCode!", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            // Dismissing matters: the next pass waits for a dialog that is showing, so it cannot
            // be satisfied by this one.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    /** The host's geocoder, playing a map service: it names the point it is asked about. */
    @Implements(Geocoder.class)
    public static class NamingGeocoder {
        /**
         * Replaces Geocoder.getFromLocation in tests that list this shadow. It returns one address
         * whose line carries the coordinates it was asked about.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            // For the fix used below, string concatenation of the two doubles gives "Near 19.0544,
            // 72.8402".
            address.setAddressLine(0, "Near " + latitude + ", " + longitude);
            address.setCountryName("India");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = NamingGeocoder.class)
    public void currentAddressFollowsTheLocation() throws Exception {
        openHome();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(19.0544);
        location.setLongitude(72.8402);
        location.setTime(System.currentTimeMillis());
        // The shadow delivers this fix to the app's registered location listeners; the address
        // label then updates asynchronously, hence the wait.
        shadowOf((LocationManager) context().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
        TextView where = home.findViewById(R.id.txt_you_are_at_location);
        waitFor(() -> where.getText().toString().equals("Near 19.0544, 72.8402"));
        // The app also keeps the latitude as a string in a separate preferences file under
        // sp_latitude.
        assertEquals("19.0544", context().getSharedPreferences("LocationSharedpreferences", 0).getString("sp_latitude", ""));
    }

    @Test
    public void outletTapOpensItsVisitAndYouAreAtOpensNearestStores() throws Exception {
        openHome();
        // The name is discarded; the call is there for its measure and layout, so the first row's
        // view holder exists for the click below.
        outletName(0);
        outlets().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.llay_row_rootview).performClick();
        Intent visit = shadowOf(home).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), visit.getComponent().getClassName());
        // The visit screen receives the tapped outlet as a serialized LocationModel under
        // key_locationmodel.
        assertEquals(outletName(0), ((LocationModel) visit.getSerializableExtra("key_locationmodel")).getLocationName());

        home.findViewById(R.id.llay_you_are_at).performClick();
        assertEquals(NearestStoreActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void headerShowsTheUserAndEditOpensTheProfile() throws Exception {
        openHome();
        // The header shows the user's name in upper case, while the profile below shows it as
        // "Ravi Kumar".
        assertEquals("RAVI KUMAR", ((TextView) home.findViewById(R.id.txt_user_name)).getText().toString());
        home.findViewById(R.id.img_edit).performClick();
        // Editing swaps the fragment in frame_container, which the fragment manager commits later,
        // so the test polls for FragmentProfile.
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof FragmentProfile);
        TextView email = home.findViewById(R.id.txt_profile_email);
        // The email is filled in after the fragment appears, so this waits for it too.
        waitFor(() -> email.getText().toString().equals("ravi.kumar@example.com"));
        assertEquals("Ravi Kumar", ((TextView) home.findViewById(R.id.txt_profile_name)).getText().toString());
    }

    @Test
    public void permissionAnswerLoadsTheHomeOrStopsTheApp() throws Exception {
        home = signInToHome("employee1", "secret1");
        HomeActivity signedIn = home;
        // Opened again without location, a dangerous permission as on a device: the home asks,
        // and loads once the user allows it.
        PermissionInfo location = new PermissionInfo();
        location.name = Manifest.permission.ACCESS_FINE_LOCATION;
        location.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(context().getPackageManager()).addPermissionInfo(location);
        // With the permission marked dangerous and denied, the rebuilt home must ask for it
        // instead of loading.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home = Robolectric.buildActivity(HomeActivity.class, signedIn.getIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper is idle the list is still empty or has no adapter at all; both count as
        // not loaded.
        assertEquals(0, outlets().getAdapter() == null ? 0 : outlets().getAdapter().getItemCount());
        // Grants the permission, then sends the fragment the answer itself, with result 0
        // (PackageManager.PERMISSION_GRANTED), as the system would after the dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((FragmentHome2) home.getSupportFragmentManager().findFragmentById(R.id.frame_container))
                .onRequestPermissionsResult(4101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        waitFor(() -> outlets().getAdapter() != null && outlets().getAdapter().getItemCount() == 6);

        // Back to the first home, whose fragment is still attached, to test the denied path on a
        // second instance.
        home = signedIn;
        FragmentHome2 fragment = (FragmentHome2) home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // A camera answer of -1 (PackageManager.PERMISSION_DENIED) must finish the home and send
        // the user back to LoginActivity.
        fragment.onRequestPermissionsResult(4101, new String[]{"android.permission.CAMERA"}, new int[]{-1});
        assertTrue(home.isFinishing());
        assertEquals(com.melretia.activity.LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
