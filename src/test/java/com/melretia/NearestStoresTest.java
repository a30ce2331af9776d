/*
 * Robolectric tests of the nearest-stores screen, opened from the home's "you are at" panel after
 * a GPS fix is simulated. They check that the first page of stores appears in both the list and
 * the map's markers, and that load more adds the next page. They also check that a search with no
 * result empties both and shows a dialog, and how a tapped row opens a visit. openFromHome sets
 * the shared stores field, which list, markers and tapRow read.
 */
package com.melretia;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melretia.activity.FeedbackActivity;
import com.melretia.activity.HomeActivity;
import com.melretia.activity.NearestStoreActivity;
import com.melretia.activity.R;
import com.melretia.fragment.FragmentNearestStoreMap;
import com.melretia.model.LocationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearestStoresTest extends AppTest {

    /**
     * The screen under test, set by openFromHome and read by every helper.
     */
    private NearestStoreActivity stores;

    private NearestStoreActivity openFromHome() throws Exception {
        HomeActivity home = signInToHome("employee1", "secret1");
        home.findViewById(R.id.llay_you_are_at).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        stores = Robolectric.buildActivity(NearestStoreActivity.class, intent).setup().get();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(19.0544);
        here.setLongitude(72.8402);
        here.setTime(System.currentTimeMillis());
        // The fix is simulated after the screen is set up, and the store list is then filled in
        // asynchronously, hence the waits in the tests.
        shadowOf((LocationManager) context().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        return stores;
    }

    private RecyclerView list() {
        return stores.findViewById(R.id.rv_nearest_store);
    }

    /**
     * Gathers markers through getMapAsync on each map fragment. The list is returned right away,
     * so callers count on the callback having run by then.
     */
    private List<MarkerOptions> markers() {
        List<MarkerOptions> markers = new ArrayList<>();
        for (android.support.v4.app.Fragment fragment : stores.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentNearestStoreMap) {
                ((MapView) fragment.getView()).getMapAsync(googleMap -> markers.addAll(googleMap.getMarkers()));
            }
        }
        return markers;
    }

    @Test
    public void firstPageShowsInListAndMapAndLoadMoreAddsTheNext() throws Exception {
        openFromHome();
        // The first page holds four stores; load more raises the count to six, and the markers
        // follow both counts.
        waitFor(() -> list().getAdapter().getItemCount() == 4);
        assertEquals(4, markers().size());
        assertEquals("Asha General Store", markers().get(0).getTitle());
        list().measure(0, 0);
        list().layout(0, 0, 480, 4000);
        TextView distance = list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_distance);
        // The nearest store, Asha General Store, shows a distance of "0Km" from the simulated fix.
        assertEquals("0Km", distance.getText().toString());

        stores.findViewById(R.id.txt_load_more).performClick();
        waitFor(() -> list().getAdapter().getItemCount() == 6);
        assertEquals(6, markers().size());
    }

    @Test
    public void searchWithNoResultSaysSo() throws Exception {
        openFromHome();
        waitFor(() -> list().getAdapter().getItemCount() == 4);
        ((EditText) stores.findViewById(R.id.edt_search)).setText("nowhere");
        stores.findViewById(R.id.btn_search).performClick();
        // A search with no match needs all three: an empty list, a dialog that is showing, and
        // later zero markers.
        waitFor(() -> list().getAdapter().getItemCount() == 0 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(stores.getString(R.string.nearest_store_list_nolocation),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, markers().size());
    }

    /** Taps a row of the list and returns the visit it opened, or null. */
    private Intent tapRow(int position) {
        // The list is laid out before the row is read, as elsewhere, so that its view holder
        // exists.
        list().measure(0, 0);
        list().layout(0, 0, 480, 4000);
        list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.llay_row_rootview).performClick();
        // Returns null when the tap started no activity, for example when it only showed a dialog.
        return shadowOf(stores).getNextStartedActivity();
    }

    @Test
    public void rowTapOpensAnOpenStoresVisitAfterTheQuestionWhereItOpensLater() throws Exception {
        openFromHome();
        waitFor(() -> list().getAdapter().getItemCount() == 4);
        // Tapping the third row opens no visit.
        assertNull(tapRow(2));
        Intent visit = tapRow(0);
        assertEquals(FeedbackActivity.class.getName(), visit.getComponent().getClassName());
        assertEquals("Asha General Store", ((LocationModel) visit.getSerializableExtra("key_locationmodel")).getLocationName());

        assertNull(tapRow(1));
        // The second row's tap shows a question instead of a visit. The message is formatted with
        // the time "18:00", and confirming opens that store's visit after the looper runs.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(stores.getString(R.string.feedback_alertmessage, "18:00"), ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        question.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Bandra Fresh Mart", ((LocationModel) shadowOf(stores).getNextStartedActivity().getSerializableExtra("key_locationmodel")).getLocationName());
    }
}
