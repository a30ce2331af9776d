/*
 * Builds or refills one list row for an earnings record, showing its description, its date and its
 * points with a plus sign in front.
 */
package com.melretia.viewgenerator;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melretia.activity.R;
import com.melretia.model.EarningsPointsModel;
import com.melretia.utility.TextViewUtils;

/**
 * One earnings record: what for, when, and the points.
 */
public class EarningsPointsRowView {

    public EarningsPointsRowView(Context context, Fragment fragment) {
    }

    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent, EarningsPointsModel model) {
        // A recycled row is reused and only its three texts are overwritten. A new row is inflated
        // with the parent's layout params but is not attached, because the list adds it itself.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.row_earnings_points, parent, false);
        TextViewUtils.setText((TextView) view.findViewById(R.id.txt_earnings_description), model.getDescription());
        TextViewUtils.setText((TextView) view.findViewById(R.id.txt_earnings_date), model.getDate());
        // Points always read as a gain: a value of 25 becomes the text +25.
        TextViewUtils.setText((TextView) view.findViewById(R.id.txt_earnings_points), "+" + model.getPoints());
        return view;
    }
}
