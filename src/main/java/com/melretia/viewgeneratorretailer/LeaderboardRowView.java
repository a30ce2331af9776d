/*
 * Builds or refills one leaderboard list row. It applies the background the caller chooses, then
 * fills in the rank, name and points texts.
 */
package com.melretia.viewgeneratorretailer;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melretia.activity.R;
import com.melretia.modelretailer.leaderboard.LeaderData;
import com.melretia.utility.TextViewUtils;

/**
 * One leaderboard row: rank, name and points, on the given background.
 */
public class LeaderboardRowView {

    public LeaderboardRowView(Context context, Fragment fragment) {
    }

    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent, LeaderData leaderData, int backgroundResource) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.row_leaderboard, parent, false);
        // The background comes from the caller on every call, so a recycled row takes the new
        // row's background instead of keeping its old one.
        view.setBackgroundResource(backgroundResource);
        // The rank cell shows the leader's id as it is; no position is computed here.
        TextViewUtils.setText((TextView) view.findViewById(R.id.txt_leader_rank), leaderData.getLeaderId());
        TextViewUtils.setText((TextView) view.findViewById(R.id.txt_leader_name), leaderData.getName());
        // Points go through String.valueOf, so a number such as 1200 is shown as the text 1200.
        TextViewUtils.setText((TextView) view.findViewById(R.id.txt_leader_points), String.valueOf(leaderData.getPoints()));
        return view;
    }
}
