/*
 * Asks the server for the coolers of the outlet whose id is kept in shared preferences, and lists
 * each cooler as one text line of serial number, status, last-seen value and signal. An empty
 * cooler array gives a single "none" line instead.
 */
package com.melretia.fragment.retailer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melretia.activity.R;
import com.melretia.utility.ConsumerRequest;
import com.melretia.webservice.WebConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.FormBody;

/**
 * The retailer's coolers and their state, as info/coolerStatus gives it: one line each.
 */
public class FragmentRetailerCoolerStatus extends Fragment {

    public static FragmentRetailerCoolerStatus newInstance(Bundle bundle) {
        FragmentRetailerCoolerStatus fragment = new FragmentRetailerCoolerStatus();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_retailer_cooler_status, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String outletId = getActivity().getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE).getString("sp_outlet_id", "");
        ConsumerRequest.post(this, WebConfig.WS_INFO_COOLERSTATUS, true, new FormBody.Builder().add("outletId", outletId), answer -> {
            LinearLayout container = getView().findViewById(R.id.llay_cooler_status_container);
            // Cleared so only the lines of this answer are shown.
            container.removeAllViews();
            JSONArray coolers = answer.getJSONArray("coolers");
            // With an empty array this line is the only one, because the loop below adds nothing.
            if (coolers.length() == 0) {
                addLine(container, getString(R.string.cooler_status_none));
            }
            for (int i = 0; i < coolers.length(); i++) {
                JSONObject cooler = coolers.getJSONObject(i);
                // The signal is read as an int and the other three as strings; with org.json a
                // missing key throws, so one incomplete cooler stops the lines that follow it.
                addLine(container, getString(R.string.cooler_status_row, cooler.getString("serialNumber"), cooler.getString("status"),
                        cooler.getString("lastSeen"), cooler.getInt("signal")));
            }
        });
    }

    /**
     * Each line is inflated from row_text_line, whose root must be a TextView for the cast to
     * work.
     */
    private void addLine(LinearLayout container, String text) {
        TextView line = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.row_text_line, container, false);
        line.setText(text);
        container.addView(line);
    }
}
