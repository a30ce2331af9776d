/*
 * Lists the outlet's out-of-stock products, each as a row with a quantity field, and shows the
 * outlet's orders below them. onActivityCreated reads the outlet code and id from shared
 * preferences, then requests the product list and the order list. placeOrder collects every
 * positive quantity and sends them together as one JSON array; on the answer it shows the server
 * message and reloads the orders. Each product row carries its product name as its tag, and that
 * tag is what names the item in the order.
 */
package com.melretia.fragment.retailer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melretia.activity.R;
import com.melretia.modelretailer.oossku.OosSkuDetailModel;
import com.melretia.modelretailer.oossku.OutOfStockModel;
import com.melretia.utility.ConsumerRequest;
import com.melretia.webservice.WebConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.FormBody;

/**
 * Orders for the outlet's out-of-stock products (oosSku/detail): a quantity for each, sent with
 * order/add; the outlet's orders (order/list) below.
 */
public class FragmentOrderRetailer extends Fragment {

    /**
     * Set in onActivityCreated; showOrders and placeOrder read the outlet id from it, so neither
     * may run before that.
     */
    private SharedPreferences prefs;

    public static FragmentOrderRetailer newInstance(Bundle bundle) {
        FragmentOrderRetailer fragment = new FragmentOrderRetailer();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_retailer, container, false);
        view.findViewById(R.id.btn_place_order).setOnClickListener(v -> placeOrder());
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prefs = getActivity().getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);
        // The outlet code goes to the product request, an empty string if none is stored.
        ConsumerRequest.post(this, WebConfig.WS_OOSSKU_DETAIL, true, new FormBody.Builder().add("outletCode", prefs.getString("sp_outlet_code", "")), this::showProducts);
        showOrders();
    }

    private void showProducts(JSONObject answer) {
        LinearLayout container = getView().findViewById(R.id.llay_order_products);
        // Cleared first so a new answer replaces the rows instead of adding to them.
        container.removeAllViews();
        OosSkuDetailModel model = new Gson().fromJson(answer.toString(), OosSkuDetailModel.class);
        // With no stock detail or no out-of-stock list the container stays empty, so placeOrder
        // finds no rows and only shows its toast.
        if (model.getStockDetail() == null || model.getStockDetail().getOutOfStock() == null) {
            return;
        }
        for (OutOfStockModel product : model.getStockDetail().getOutOfStock()) {
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.row_order_product, container, false);
            ((TextView) row.findViewById(R.id.txt_order_product_name)).setText(product.getProductName());
            // The name stored as the tag is what placeOrder sends for this row.
            row.setTag(product.getProductName());
            container.addView(row);
        }
    }

    /** The outlet's orders (order/list). */
    private void showOrders() {
        // Called at start and again after each added order, so the list then includes the new one.
        ConsumerRequest.post(this, WebConfig.WS_ORDER_LIST, true, new FormBody.Builder().add("outletId", prefs.getString("sp_outlet_id", "")), this::showOrders);
    }

    private void showOrders(JSONObject answer) throws Exception {
        LinearLayout container = getView().findViewById(R.id.llay_order_list);
        container.removeAllViews();
        // Each order becomes one line built from its orderId, quantity and status in the order_row
        // format.
        JSONArray orders = answer.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            TextView line = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.row_text_line, container, false);
            line.setText(getString(R.string.order_row, order.getInt("orderId"), order.getInt("quantity"), order.getString("status")));
            container.addView(line);
        }
    }

    private void placeOrder() {
        LinearLayout products = getView().findViewById(R.id.llay_order_products);
        JSONArray items = new JSONArray();
        try {
            for (int i = 0; i < products.getChildCount(); i++) {
                // Each child of the container is a product row holding its own edt_order_quantity
                // field.
                String quantity = ((EditText) products.getChildAt(i).findViewById(R.id.edt_order_quantity)).getText().toString().trim();
                // Blank, zero and negative quantities are skipped; for example, rows holding 3,
                // blank and 0 give one item with quantity 3.
                if (!TextUtils.isEmpty(quantity) && Integer.parseInt(quantity) > 0) {
                    items.put(new JSONObject().put("productName", products.getChildAt(i).getTag()).put("quantity", Integer.parseInt(quantity)));
                }
            }
        } catch (Exception e) {
            // Any failure, such as text that is not a whole number, drops every collected item, so
            // the toast is shown and nothing is sent.
            items = new JSONArray();
        }
        if (items.length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.order_quantity_needed), Toast.LENGTH_SHORT).show();
            return;
        }
        // Items go as a single form field holding the array text, for example
        // [{"productName":"Cola","quantity":3}], together with the outlet id.
        ConsumerRequest.post(this, WebConfig.WS_ORDER_ADD, true, new FormBody.Builder().add("outletId", prefs.getString("sp_outlet_id", "")).add("items", items.toString()), answer -> {
            Toast.makeText(getActivity(), answer.getString("message"), Toast.LENGTH_LONG).show();
            showOrders();
        });
    }
}
