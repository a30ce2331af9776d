/*
 * Builds or refills one out-of-stock product row. It applies the caller's background, shows the
 * product name, and loads the product picture from its URL with Glide, with the store placeholder
 * shown until it arrives.
 */
package com.melretia.viewgeneratorretailer;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melretia.activity.R;
import com.melretia.modelretailer.oossku.OutOfStockModel;
import com.melretia.utility.TextViewUtils;

/**
 * One out-of-stock product: its picture and name, on the given background.
 */
public class OOSSkuRowView {

    /**
     * Used only to start the Glide loads.
     */
    private final Context context;

    public OOSSkuRowView(Context context, Fragment fragment) {
        this.context = context;
    }

    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent, OutOfStockModel model, int backgroundResource) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.row_oos_sku, parent, false);
        // Set on every call, so a recycled row shows the background meant for its new position.
        view.setBackgroundResource(backgroundResource);
        TextViewUtils.setText((TextView) view.findViewById(R.id.txt_oos_sku_name), model.getProductName());
        // On a recycled row Glide drops the previous request for this ImageView, so an older,
        // slower picture cannot land here. The placeholder shows until the new picture loads.
        Glide.with(context).load(model.getProductImageUrl()).placeholder(R.drawable.ic_store_placeholder)
                .into((ImageView) view.findViewById(R.id.img_oos_sku));
        return view;
    }
}
