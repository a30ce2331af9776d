/*
 * Fills the header texts from the intent extras, turning server date strings into readable ones
 * through changeDate. Below them it lists the redemption history, taken from the static
 * PromotionsActivity list, behind a header row built from string resources. The two public date
 * helpers are static and can be used without an instance.
 */
package com.melretia.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.melretia.abstractclass.BaseActivity;
import com.melretia.adapter.PromotionListDetailAdapter;
import com.melretia.model.PromotionListModel;
import com.melretia.utility.TextViewUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One promotion, from the extras PromotionListAdapter sends, with its redemption history
 * (PromotionsActivity.promotionModelDetailArrayList) under a header row.
 */
public class PromotionDetailActivity extends BaseActivity {

    /** The server's date format. */
    private static final String SERVER_DATE = "yyyy-MM-dd HH:mm:ss";

    /**
     * Parses with SERVER_DATE, then formats with the given pattern. Both use Locale.ENGLISH, so
     * month names and AM/PM stay in English whatever the device language. null gives "", and
     * unparsable input comes back unchanged.
     */
    private static String changeDate(String serverDate, String pattern) {
        if (serverDate == null) {
            return "";
        }
        try {
            // New formatters are made on each call because SimpleDateFormat is not thread-safe, so
            // the static helpers can run on any thread.
            return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new SimpleDateFormat(SERVER_DATE, Locale.ENGLISH).parse(serverDate));
        } catch (ParseException e) {
            return serverDate;
        }
    }

    /** "2026-12-18 14:05:00" to "18 Dec 2026 02:05 PM"; what does not parse is kept. */
    public static String ChangeDateFormate(String serverDate) {
        return changeDate(serverDate, "dd MMM yyyy hh:mm a");
    }

    /** "2026-12-18 14:05:00" to "18 Dec 2026"; what does not parse is kept. */
    public static String ChangeDateFormateHasNoTime(String serverDate) {
        return changeDate(serverDate, "dd MMM yyyy");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_detail);
        findViewById(R.id.img_back_arrow).setOnClickListener(v -> finish());
        TextViewUtils.setText((TextView) findViewById(R.id.tv_detail_title), getIntent().getStringExtra("pROMOTION_TITLE"));
        // A missing date extra becomes "" after the label.
        TextViewUtils.setText((TextView) findViewById(R.id.tv_created_date), "Created On: " + ChangeDateFormate(getIntent().getStringExtra("pROMOTION_DATE_CREATED")));
        // The active flag, false when missing, decides which date and wording are shown.
        TextViewUtils.setText((TextView) findViewById(R.id.tv_active_deActive),
                getIntent().getBooleanExtra("pROMOTION_ACTIVE", false)
                        ? "Active since " + ChangeDateFormate(getIntent().getStringExtra("pROMOTION_DATE_ACTIVATED"))
                        : "Inactive since " + ChangeDateFormate(getIntent().getStringExtra("pROMOTION_DATE_DE_ACTIVATED")));
        TextViewUtils.setText((TextView) findViewById(R.id.tv_counted_redeem), getIntent().getStringExtra("pROMOTION_COUNT_REDEEMED"));
        TextViewUtils.setText((TextView) findViewById(R.id.tv_total_redeem), " /" + getIntent().getStringExtra("pROMOTION_COUNT_NOTIFIED") + " Redeemed");

        // The header row goes first; its fields hold the column titles instead of data.
        ArrayList<PromotionListModel.PromotionListDetailModel> history = new ArrayList<>();
        PromotionListModel.PromotionListDetailModel header = new PromotionListModel.PromotionListDetailModel();
        header.promotion_detail_date = getString(R.string.promotion_history_date);
        header.promotion_detail_notification = getString(R.string.promotion_history_notified);
        header.promotion_detail_redemption = getString(R.string.promotion_history_redeemed);
        history.add(header);
        // The static list is read directly; when it is null, only the header row is shown.
        if (PromotionsActivity.promotionModelDetailArrayList != null) {
            history.addAll(PromotionsActivity.promotionModelDetailArrayList);
        }
        ((ListView) findViewById(R.id.lv_promotion_history)).setAdapter(new PromotionListDetailAdapter(this, history));
    }
}
