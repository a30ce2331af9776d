/*
 * Robolectric tests drive the retailer's promotions list, its activate and rename dialogs and the
 * detail screen against the test backend, and check both the views and the backend's stored
 * promotion records. open() signs in as retailer1, builds PromotionsActivity and waits for a
 * two-row adapter; every test calls it first, because row(), activate() and list() read the
 * promotions field it sets. Rows are taken straight from the adapter and laid out at a fixed size,
 * so a test sees the view the list would show. Replies from the backend arrive asynchronously, so
 * their results are awaited with waitFor before any dependent assertion.
 */
package com.melretia;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.google.gson.JsonObject;
import com.melretia.activity.PromotionDetailActivity;
import com.melretia.activity.PromotionsActivity;
import com.melretia.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest extends AppTest {

    /**
     * Null until open() runs, so list(), row() and activate() may only be used after it.
     */
    private PromotionsActivity promotions;

    private ListView list() {
        return promotions.findViewById(R.id.lv_promotion);
    }

    private PromotionsActivity open() throws Exception {
        signInToHome("retailer1", "secret2");
        promotions = Robolectric.buildActivity(PromotionsActivity.class).setup().get();
        // Both checks are needed: the adapter may be set before the promotions arrive. The two
        // rows are the promotions the tests address as positions 0 and 1.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == 2);
        return promotions;
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a new row on each call, so a row fetched
        // earlier never shows later data; that is why the waits below call row() again inside
        // their conditions.
        View row = list().getAdapter().getView(position, null, list());
        // measure(0, 0) passes an unspecified spec of size 0, and layout then fixes the bounds at
        // 480 by 200 pixels before children are clicked.
        row.measure(0, 0);
        row.layout(0, 0, 480, 200);
        return row;
    }

    private static JsonObject promotion(String id) {
        return backend.find("promotions", "EddystonePromotionId", id);
    }

    /**
     * Clicks the row's activate toggle, then fills in the dialog that click opened. For hours, the
     * spinner positions 9 and 17 are what the hourly test later expects back as StartTime and
     * EndTime.
     */
    private void activate(int position, boolean wholeDay) throws Exception {
        row(position).findViewById(R.id.tv_active_deActive).performClick();
        Dialog times = ShadowDialog.getLatestDialog();
        if (wholeDay) {
            ((CheckBox) times.findViewById(R.id.rb_hole_day)).setChecked(true);
        } else {
            ((Spinner) times.findViewById(R.id.spinner_startTime)).setSelection(9);
            ((Spinner) times.findViewById(R.id.spinner_stopTime)).setSelection(17);
        }
        times.findViewById(R.id.tv_ok_alert).performClick();
    }

    @Test
    public void listShowsTheOutletsPromotions() throws Exception {
        open();
        assertEquals("Cola summer deal", ((TextView) row(0).findViewById(R.id.tv_detail_title)).getText().toString());
        assertEquals("Activate", ((TextView) row(0).findViewById(R.id.tv_active_deActive)).getText().toString());
        assertEquals("Deactivate", ((TextView) row(1).findViewById(R.id.tv_active_deActive)).getText().toString());
        assertEquals(" /10 Redeemed", ((TextView) row(0).findViewById(R.id.tv_total_redeem)).getText().toString());
        // A row swiped open and then recycled for the other promotion shows that one closed.
        View first = row(0);
        ((SwipeRevealLayout) first.findViewById(R.id.swipeRevealLayout)).open(false);
        // Passing the swiped-open row as convertView makes the adapter reuse that view for
        // position 1.
        View reused = list().getAdapter().getView(1, first, list());
        assertFalse(((SwipeRevealLayout) reused.findViewById(R.id.swipeRevealLayout)).isOpened());
        // Reusing the same view again for position 0 shows it open, so the open state is kept per
        // position and not left on the view.
        assertTrue(((SwipeRevealLayout) list().getAdapter().getView(0, reused, list()).findViewById(R.id.swipeRevealLayout)).isOpened());
    }

    @Test
    public void activateForHoursThenForTheWholeDayThenDeactivate() throws Exception {
        open();
        activate(0, false);
        waitFor(() -> promotion("P1").get("IsActive").getAsBoolean());
        assertEquals(9, promotion("P1").get("StartTime").getAsInt());
        assertEquals(17, promotion("P1").get("EndTime").getAsInt());
        // Activating P1 leaves P2 inactive, and its button still offers Activate.
        assertFalse(promotion("P2").get("IsActive").getAsBoolean());
        waitFor(() -> "Promotion activated".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "Activate".equals(((TextView) row(1).findViewById(R.id.tv_active_deActive)).getText().toString()));

        activate(1, true);
        waitFor(() -> promotion("P2").get("IsActive").getAsBoolean());
        // A whole-day activation stores a StartTime of -1 instead of an hour.
        assertEquals(-1, promotion("P2").get("StartTime").getAsInt());
        waitFor(() -> "Deactivate".equals(((TextView) row(1).findViewById(R.id.tv_active_deActive)).getText().toString()));

        // On a row that is already active the toggle deactivates straight away; no time dialog is
        // filled in.
        row(1).findViewById(R.id.tv_active_deActive).performClick();
        waitFor(() -> !promotion("P2").get("IsActive").getAsBoolean());
        waitFor(() -> "Promotion deactivated".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aRefusedActivationShowsTheServersReason() throws Exception {
        open();
        // The backend now holds P1 as active while the list still offers Activate, so the
        // activation request is refused.
        promotion("P1").addProperty("IsActive", true);
        activate(0, true);
        // Waits until the latest dialog has a message view, which the time dialog just used does
        // not need to have.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_alert_msg) != null);
        assertEquals("Promotion is already active", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_alert_msg)).getText().toString());
    }

    @Test
    public void renameChangesTheTitleOnlyWhereAllowed() throws Exception {
        open();
        row(0).findViewById(R.id.tv_Edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_value)).setText("Cola winter deal");
        edit.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> "Cola winter deal".equals(promotion("P1").get("Title").getAsString()));
        waitFor(() -> "Promotion text changed".equals(ShadowToast.getTextOfLatestToast()));

        // Row 1's refusal is a toast shown at once, without waiting for the backend.
        row(1).findViewById(R.id.tv_Edit).performClick();
        assertEquals("Sorry,You can not able to change this EddystonePromotion title", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailShowsThePromotionAndItsHistory() throws Exception {
        // Blanks the Date of the second history entry of the first stored promotion before the
        // list loads it.
        backend.data().getAsJsonArray("promotions").get(0).getAsJsonObject().getAsJsonArray("RedemptionHistory").get(1).getAsJsonObject().addProperty("Date", "");
        open();
        row(0).findViewById(R.id.rl_promotion_detail).performClick();
        // Robolectric only records the started intent, so the detail activity is built from it by
        // hand.
        Intent detail = shadowOf(promotions).getNextStartedActivity();
        assertEquals(PromotionDetailActivity.class.getName(), detail.getComponent().getClassName());
        PromotionDetailActivity activity = Robolectric.buildActivity(PromotionDetailActivity.class, detail).setup().get();
        assertEquals("Cola summer deal", ((TextView) activity.findViewById(R.id.tv_detail_title)).getText().toString());
        assertEquals("Created On: 01 Dec 2026 10:00 AM", ((TextView) activity.findViewById(R.id.tv_created_date)).getText().toString());
        ListView history = activity.findViewById(R.id.lv_promotion_history);
        assertEquals(3, history.getAdapter().getCount());
        // Position 0 is the header; position 1 is the first history day and position 2 is the day
        // whose date was blanked above.
        View day = history.getAdapter().getView(1, null, history);
        assertEquals("02 Dec 2026", ((TextView) day.findViewById(R.id.tv_date)).getText().toString());
        assertTrue(((TextView) day.findViewById(R.id.tv_redemption)).getText().toString().contains("2"));
        // The header's row view, recycled for the day with no date, shows a plain row and no date.
        TextView date = history.getAdapter().getView(2, history.getAdapter().getView(0, null, history), history).findViewById(R.id.tv_date);
        assertEquals("", date.getText().toString());
        // The reused header view must drop its bold face and take the plain row's text colour.
        assertFalse(date.getTypeface() != null && date.getTypeface().isBold());
        assertEquals(((TextView) day.findViewById(R.id.tv_date)).getCurrentTextColor(), date.getCurrentTextColor());
    }
}
