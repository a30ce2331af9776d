/*
 * Binds a list of promotion models into swipeable rows, each showing the promotion page in a small
 * WebView with its title, creation date and redeemed/notified counts, and turns row actions into
 * server calls. Tapping the row body or the page opens PromotionDetailActivity. The swipe menu's
 * activate/deactivate label goes to callWebServiceforActiveDeactive, which first asks for an hour
 * range when activating and then posts through ActivateDeactivateWbservice; the edit label opens a
 * text dialog that posts a new title. Each request shows the single progressDialog field first and
 * dismisses it from its response or error callback. A confirmed activation change is reported
 * through MyListener.folderClicked so the owner can reload the list.
 */
package com.melretia.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melretia.net.VolleyHelper;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.melretia.activity.PromotionDetailActivity;
import com.melretia.activity.PromotionsActivity;
import com.melretia.activity.R;
import com.melretia.model.PromotionListModel;
import com.melretia.webservice.UserUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionListAdapter extends BaseAdapter {

    /**
     * Callback the adapter invokes only after the server answers an activate or deactivate with
     * success "true", so the host screen can refresh.
     */
    public interface MyListener {
        void folderClicked();
    }

    private Context context;
    /**
     * The constructor keeps the caller's list reference, and every bind and click reads it by
     * position, so the caller's changes appear once the list is rebound.
     */
    private ArrayList<PromotionListModel> arrayList;

    /**
     * Remembers which swipe row is open, keyed by promotion id rather than by row position.
     */
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();
    private MyListener mListener;
    /**
     * One modal progress dialog for every request; each call replaces the field with a new
     * instance, and the callbacks dismiss whatever instance the field holds when they run.
     */
    private ProgressDialog progressDialog;
    /**
     * Rebuilt with the strings "0" to "23" each time the time dialog opens, so a spinner position
     * equals the hour it shows.
     */
    private ArrayList<String> hour_arry;
    /**
     * Hours picked in the time dialog's spinners, written by their listeners and read when OK is
     * pressed; both become -1 when the whole-day box is checked.
     */
    int starttime;
    int stoptime;

    public PromotionListAdapter(Context context, ArrayList<PromotionListModel> arrayList, MyListener listener) {
        this.context = context;
        this.arrayList = arrayList;
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the model, so code that needs the promotion reads
        // arrayList directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder viewHolder;
        // A new row is inflated and its WebView configured only once; recycled rows reuse the
        // holder stored in the view tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_promotion_list, null);
            viewHolder = new ViewHolder();
            viewHolder.wv_promotionItem_active = (WebView) convertView.findViewById(R.id.wv_promotionItem_active);
            viewHolder.iv_active = (ImageView) convertView.findViewById(R.id.iv_active);
            viewHolder.tv_Edit = (TextView) convertView.findViewById(R.id.tv_Edit);
            viewHolder.tv_detail_title = (TextView) convertView.findViewById(R.id.tv_detail_title);
            viewHolder.tv_created_date = (TextView) convertView.findViewById(R.id.tv_created_date);
            viewHolder.tv_counted_redeem = (TextView) convertView.findViewById(R.id.tv_counted_redeem);
            viewHolder.tv_total_redeem = (TextView) convertView.findViewById(R.id.tv_total_redeem);
            viewHolder.tv_active_deActive = (TextView) convertView.findViewById(R.id.tv_active_deActive);
            viewHolder.rl_promotion_detail = (LinearLayout) convertView.findViewById(R.id.rl_promotion_detail);
            viewHolder.swipeRevealLayout = (SwipeRevealLayout) convertView.findViewById(R.id.swipeRevealLayout);
            viewHolder.progress_bar_webview = (ProgressBar) convertView.findViewById(R.id.progress_bar_webview);

            // A 10 percent initial scale, together with the wide viewport and overview mode, zooms
            // the page out to fit the small row preview; JavaScript and DOM storage let
            // script-driven pages render.
            viewHolder.wv_promotionItem_active.setInitialScale(10);
            viewHolder.wv_promotionItem_active.getSettings().setLoadsImagesAutomatically(true);
            viewHolder.wv_promotionItem_active.getSettings().setJavaScriptEnabled(true);
            viewHolder.wv_promotionItem_active.getSettings().setDomStorageEnabled(true);
            viewHolder.wv_promotionItem_active.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
            WebSettings webSettings = viewHolder.wv_promotionItem_active.getSettings();
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Rebinding runs on every call because a recycled row may have shown a different promotion
        // before.
        PromotionListModel dataObject = arrayList.get(position);

        // Save/restore the open/close state, on every bind, as a recycled row shows another
        // promotion. You need to provide a String id which uniquely defines the data object.
        viewBinderHelper.bind(viewHolder.swipeRevealLayout, dataObject.getPro_id());

        // Builds the "of total" half of the counter; for example pro_CountNotified "12" gives "
        // /12 Redeemed" next to the redeemed count.
        viewHolder.tv_total_redeem.setText(" /" + "" + arrayList.get(position).pro_CountNotified + " Redeemed");
        viewHolder.tv_counted_redeem.setText(arrayList.get(position).pro_CountRedeemed);
        viewHolder.tv_detail_title.setText(arrayList.get(position).pro_title);
        // The raw creation date is reformatted with PromotionDetailActivity.ChangeDateFormate
        // before the fixed prefix is added.
        viewHolder.tv_created_date.setText("Created On: " + PromotionDetailActivity.ChangeDateFormate(arrayList.get(position).pro_DateCreated));
        // The URL is reloaded on each bind, and a fresh MyBrowser is attached, which hides this
        // row's progress bar right away.
        viewHolder.wv_promotionItem_active.loadUrl(arrayList.get(position).promotion_url);
        viewHolder.wv_promotionItem_active.setWebViewClient(new MyBrowser(position, viewHolder.progress_bar_webview));


        // Active rows stay nearly opaque at 0.9 and inactive rows fade to 0.3. The label names the
        // opposite action, and that label text later decides which request is sent.
        if (arrayList.get(position).IsActive) {
            viewHolder.iv_active.setAlpha(0.9f);
            viewHolder.wv_promotionItem_active.setAlpha(0.9f);
            viewHolder.tv_active_deActive.setText("Deactivate");
        } else {
            viewHolder.iv_active.setAlpha(0.3f);
            viewHolder.wv_promotionItem_active.setAlpha(0.3f);
            viewHolder.tv_active_deActive.setText("Activate");
        }

        // The row body and the web page both open the same detail screen for this position.
        viewHolder.rl_promotion_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPromotionDetailActivity(position);
            }
        });
        viewHolder.wv_promotionItem_active.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPromotionDetailActivity(position);
            }
        });

        // A final copy lets the anonymous listeners below reach this row's views.
        final ViewHolder holder = viewHolder;
        viewHolder.tv_active_deActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The swipe menu closes before the request, and the current label text ("Activate"
                // or "Deactivate") is passed on to choose the branch.
                holder.swipeRevealLayout.close(true);
                callWebServiceforActiveDeactive(arrayList, arrayList.get(position).pro_EddystonePromotionId, holder.tv_active_deActive.getText().toString());
            }
        });

        viewHolder.tv_Edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only promotions flagged IsEditable open the edit dialog, prefilled with the
                // title shown in the row; the others just close the menu and show a toast.
                if (arrayList.get(position).IsEditable) {
                    holder.swipeRevealLayout.close(true);
                    DialogChangeImgText(arrayList.get(position).pro_EddystonePromotionId,
                            arrayList.get(position).pro_OutletId,
                            holder.tv_detail_title.getText().toString(), position);
                } else {
                    holder.swipeRevealLayout.close(true);
                    Toast.makeText(context, "Sorry,You can not able to change this EddystonePromotion title", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return convertView;
    }




    /**
     * Copies the row's fields into Intent extras. The detail list is handed over through the
     * static PromotionsActivity.promotionModelDetailArrayList field instead of the Intent, so that
     * field must be set before the activity starts.
     */
    private void openPromotionDetailActivity(int position) {
        Intent promotion_detail_intent = new Intent(context, PromotionDetailActivity.class);
        promotion_detail_intent.putExtra("PROMOTION_URL", arrayList.get(position).promotion_url);
        promotion_detail_intent.putExtra("pROMOTION_DATE_CREATED", arrayList.get(position).pro_DateCreated);
        promotion_detail_intent.putExtra("pROMOTION_DATE_ACTIVATED", arrayList.get(position).pro_ActiveOn);
        promotion_detail_intent.putExtra("pROMOTION_DATE_DE_ACTIVATED", arrayList.get(position).pro_DatePreviousDeActivation);
        promotion_detail_intent.putExtra("pROMOTION_ACTIVE", arrayList.get(position).IsActive);
        promotion_detail_intent.putExtra("pROMOTION_COUNT_NOTIFIED", arrayList.get(position).pro_CountNotified);
        promotion_detail_intent.putExtra("pROMOTION_COUNT_REDEEMED", arrayList.get(position).pro_CountRedeemed);
        promotion_detail_intent.putExtra("pROMOTION_TITLE", arrayList.get(position).pro_title);
        promotion_detail_intent.putExtra("pROMOTION_ID", arrayList.get(position).pro_EddystonePromotionId);
        PromotionsActivity.promotionModelDetailArrayList = arrayList.get(position).promotionListDetailArraylist;

        // check for existitng active url
        String activePromotionId = "";
        if (arrayList != null && arrayList.size() > 0) {
            for (int i = 0; i < arrayList.size(); i++) {
                if (arrayList.get(i).IsActive) {
                    activePromotionId = arrayList.get(i).pro_EddystonePromotionId;
                    break;
                }
            }
        }
        promotion_detail_intent.putExtra("aCTIVE_PROMOTION_ID", activePromotionId);
        context.startActivity(promotion_detail_intent);
    }

    /**
     * Holds one row's child views so recycled rows skip findViewById.
     */
    public class ViewHolder {
        WebView wv_promotionItem_active;
        ImageView iv_active;
        TextView tv_Edit;
        TextView tv_active_deActive;
        TextView tv_detail_title;
        TextView tv_created_date;
        TextView tv_counted_redeem;
        TextView tv_total_redeem;
        LinearLayout rl_promotion_detail;
        SwipeRevealLayout swipeRevealLayout;
        ProgressBar progress_bar_webview;
    }

    /**
     * Chooses the endpoint from the label text. Only the exact text "Activate" selects the
     * Activate endpoint and the hour dialog; any other text selects Deactivate and posts at once.
     * The progress dialog is shown in both branches, before the hour dialog appears.
     */
    private void callWebServiceforActiveDeactive(ArrayList<PromotionListModel> arrayList, String pro_EddystonePromotionId, String btn_text) {
        String status;
        String urlForActiveDeactive = "";
        // Private preferences supply the host prefix index (default 0), the auth token and the
        // outlet id (both default to an empty string).
        SharedPreferences mSharedPreferences_Private = context.getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);
        if (btn_text.equals("Activate")) {
            status = "Activate";
            urlForActiveDeactive = UserUpdate.getURIV2(mSharedPreferences_Private.getInt("sp_prefix_index", 0), "eddystoneURLPromotion/Activate");
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Processing....");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Processing....");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            status = "Deactive";
            urlForActiveDeactive = UserUpdate.getURIV2(mSharedPreferences_Private.getInt("sp_prefix_index", 0), "eddystoneURLPromotion/Deactivate");
        }


        // For deactivation the times passed are 0 and 0, but getParams adds time fields only when
        // the status is "Activate", so they are never sent.
        if (status.equals("Activate"))
            ActivateTimesettingDialog(urlForActiveDeactive, pro_EddystonePromotionId, mSharedPreferences_Private.getString("sp_authtoken", ""),
                    mSharedPreferences_Private.getString("sp_outlet_id", ""), status);
        else
            ActivateDeactivateWbservice(urlForActiveDeactive, mSharedPreferences_Private.getString("sp_authtoken", ""),
                    mSharedPreferences_Private.getString("sp_outlet_id", ""), pro_EddystonePromotionId, status, 0, 0);
    }

    /**
     * Posts a form request and reads the JSON reply's "success" field as a string. On "true" it
     * stores the reply's status in the static PromotionsActivity.activate_status, closes the
     * progress dialog and notifies the listener; otherwise it shows that status in an alert. A
     * reply missing "success" or "status" throws JSONException, which only closes the progress
     * dialog.
     */
    private void ActivateDeactivateWbservice(String urlForActiveDeactive, final String authToken, final String OutletId, final String pro_EddystonePromotionId, final String status, final int startTime, final int stopTime) {
        StringRequest postRequest = new StringRequest(Request.Method.POST, urlForActiveDeactive,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        try {
                            JSONObject mainjsonObject = new JSONObject(response);
                            String success = mainjsonObject.getString("success");
                            if (success.equals("true")) {
                                PromotionsActivity.activate_status = mainjsonObject.getString("status");
                                progressDialog.dismiss();
                                mListener.folderClicked();
                            } else {
                                PromotionsActivity.activate_status = mainjsonObject.getString("status");
                                // The failure branch shows the server's status text to the user,
                                // and the listener is not called, so the list keeps its old state.
                                ActivateAlertDialog(0, PromotionsActivity.activate_status);
                                progressDialog.dismiss();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Log.d("Error.Response", "error");
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Start and end hours are sent only when activating; for example spinners at 9 and
                // 17 send "9" and "17", and the whole-day box sends "-1" and "-1".
                if (status.equals("Activate")) {
                    params.put("authToken", authToken);
                    params.put("OutletId", OutletId);
                    params.put("EddystonePromotionId", pro_EddystonePromotionId);
                    params.put("Status", status);
                    params.put("StartTime", String.valueOf(startTime));
                    params.put("EndTime", String.valueOf(stopTime));
                } else {
                    params.put("authToken", authToken);
                    params.put("OutletId", OutletId);
                    params.put("EddystonePromotionId", pro_EddystonePromotionId);
                    params.put("Status", status);
                }
                return params;
            }
        };

        // The request queue comes from VolleyHelper, so responses arrive on the queue's delivery
        // thread, not inside this call.
        RequestQueue requestQueue = VolleyHelper.getInstance(context).getRequestQueue();
        requestQueue.add(postRequest);
    }

    /**
     * Opens a non-cancellable dialog with start and stop hour spinners and a whole-day checkbox.
     * The spinner listeners write the starttime and stoptime fields, and OK sends the activation
     * with those values. The progress dialog opened by the caller stays up behind it until the
     * request finishes or Cancel is pressed.
     */
    private void ActivateTimesettingDialog(final String urlForActiveDeactive, final String pro_EddystonePromotionId, final String autho_token, final String outlet_id, final String status) {
        hour_arry = new ArrayList<>();

        for (int i = 0; i < 24; i++) {
            hour_arry.add(i + "");
        }

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_activate_time);

        final TextView tv_cancel_alert = (TextView) dialog.findViewById(R.id.tv_cancel_alert);
        final TextView tv_ok_alert = (TextView) dialog.findViewById(R.id.tv_ok_alert);

        final CheckBox rb_hole_day = (CheckBox) dialog.findViewById(R.id.rb_hole_day);
        final Spinner spinner_stopTime = (Spinner) dialog.findViewById(R.id.spinner_stopTime);
        final Spinner spinner_startTime = (Spinner) dialog.findViewById(R.id.spinner_startTime);
        // Both spinners share one adapter over hour_arry, so each selected position is the hour
        // itself.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, hour_arry);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_stopTime.setAdapter(adapter);
        spinner_startTime.setAdapter(adapter);
        spinner_stopTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                stoptime = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner_startTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                starttime = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        tv_ok_alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox overrides whatever the spinners hold, sending -1 for both hours.
                if (rb_hole_day.isChecked()) {
                    starttime = -1;
                    stoptime = -1;
                }
                // The request goes out before the dialog closes; the progress dialog opened
                // earlier is dismissed later by the response or error callback.
                ActivateDeactivateWbservice(urlForActiveDeactive, autho_token, outlet_id, pro_EddystonePromotionId, status, starttime, stoptime);
                dialog.dismiss();
            }
        });


        tv_cancel_alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cancel also closes the progress dialog opened before this dialog, since no
                // request will be sent to dismiss it.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shows a server message in a non-cancellable dialog whose two buttons both just close it.
     */
    private void ActivateAlertDialog(int dialog_type, String msg) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.alert_activate_conformation);


        TextView tv_alert_msg = (TextView) dialog.findViewById(R.id.tv_alert_msg);
        TextView tv_ok_alert = (TextView) dialog.findViewById(R.id.tv_ok_alert);
        TextView tv_cancel_alert = (TextView) dialog.findViewById(R.id.tv_cancel_alert);

        tv_alert_msg.setText(msg);

        tv_ok_alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        tv_cancel_alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

    }


    /**
     * Deactivates one promotion and, only when the reply's success is "true", goes on to activate
     * another by calling callWebServiceforActiveDeactive with the label "Activate", which opens
     * the hour dialog for the second id.
     */
    private void callWebServiceforDeactive(final String pro_EddystonePromotionId, final String pro_eddystonePromotionId_active) {

        String urlForActiveDeactive = "";
        final SharedPreferences mSharedPreferences_Private = context.getSharedPreferences("CocoColaSharedpreferences",
                Context.MODE_PRIVATE);

        urlForActiveDeactive = UserUpdate.getURIV2(mSharedPreferences_Private.getInt("sp_prefix_index", 0), "eddystoneURLPromotion/Deactivate");
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Processing....");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        StringRequest postRequest = new StringRequest(Request.Method.POST, urlForActiveDeactive,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        try {
                            JSONObject mainjsonObject = new JSONObject(response);
                            String success = mainjsonObject.getString("success");
                            if (success.equals("true")) {
                                PromotionsActivity.activate_status = mainjsonObject.getString("status");
                                progressDialog.dismiss();
                                // A null list is passed because the activate path never reads its
                                // list argument.
                                callWebServiceforActiveDeactive(null, pro_eddystonePromotionId_active, "Activate");

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Log.d("Error.Response", "error");
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The token and outlet id are read from preferences when Volley builds the body,
                // not when this method was called.
                params.put("authToken", mSharedPreferences_Private.getString("sp_authtoken", ""));
                params.put("OutletId", mSharedPreferences_Private.getString("sp_outlet_id", ""));
                params.put("EddystonePromotionId", pro_EddystonePromotionId);
                params.put("Status", "Deactive");
                return params;
            }
        };

        RequestQueue requestQueue = VolleyHelper.getInstance(context).getRequestQueue();
        requestQueue.add(postRequest);
    }

    /**
     * Opens an edit dialog prefilled with the current title, with the cursor placed after the last
     * character when the title is not empty.
     */
    private void DialogChangeImgText(final String pro_EddystonePromotionId, final String pro_EddystoneOutLetID, final String text, final int position) {

        final Dialog poaDialog = new Dialog(context);
        poaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        poaDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        poaDialog.setContentView(R.layout.dialog_add_price);

        TextView tv_title = (TextView) poaDialog.findViewById(R.id.tv_title);
        final TextView et_value = (EditText) poaDialog.findViewById(R.id.et_value);
        TextView btn_ok = (Button) poaDialog.findViewById(R.id.btn_ok);
        TextView btn_cancel = (Button) poaDialog.findViewById(R.id.btn_cancel);
        tv_title.setText("Edit promotion text");
        et_value.setText(text);


        if (!TextUtils.isEmpty(text))
            ((EditText) et_value).setSelection(text.length());


        et_value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only warns with a toast on each change once the text reaches 64 characters; the
                // watcher itself does not shorten the text.
                if (s.length() >= 64) {
                    Toast.makeText(context, "Sorry, You can enter maximum 64 characters.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or whitespace-only input closes the dialog without a request, for example
                // "   " trims to empty. Text equal to the original title also closes without a
                // request, so only a real change is posted.
                if (!et_value.getText().toString().equals("") && !et_value.getText().toString().trim().isEmpty()) {
                    if (!et_value.getText().toString().equals(text)) {
                        callWebServiceChangePromotionText(pro_EddystonePromotionId, pro_EddystoneOutLetID, et_value.getText().toString());
                    }
                    poaDialog.dismiss();
                } else
                    poaDialog.dismiss();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                poaDialog.dismiss();
            }
        });
        poaDialog.show();
    }

    /**
     * Posts the new text with the auth token, promotion id and the outlet id sent as locationId. A
     * reply with success "true" or "false" shows the server's "message" as a toast. The listener
     * is not called here, so the list is not reloaded after an edit.
     */
    private void callWebServiceChangePromotionText(final String pro_EddystonePromotionId, final String pro_EddystoneOutLetID, final String pro_eddystoneText) {
        String urlForActiveDeactive = "";
        final SharedPreferences mSharedPreferences_Private = context.getSharedPreferences("CocoColaSharedpreferences",
                Context.MODE_PRIVATE);

        urlForActiveDeactive = UserUpdate.getURIV2(mSharedPreferences_Private.getInt("sp_prefix_index", 0), "eddystoneURLPromotion/ChangeText");
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Processing....");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        StringRequest postRequest = new StringRequest(Request.Method.POST, urlForActiveDeactive,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        try {
                            JSONObject mainjsonObject = new JSONObject(response);
                            String success = mainjsonObject.getString("success");
                            if (success.equals("true")) {
                                Toast.makeText(context, mainjsonObject.optString("message"), Toast.LENGTH_SHORT).show();

                            }
                            if (success.equals("false")) {
                                Toast.makeText(context, mainjsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The dismiss sits after the try block, so it also runs when the reply
                        // cannot be parsed.
                        progressDialog.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Log.d("Error.Response", "error");
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("authToken", mSharedPreferences_Private.getString("sp_authtoken", ""));
                params.put("EddystonePromotionId", pro_EddystonePromotionId);
                params.put("locationId", pro_EddystoneOutLetID);
                params.put("text", pro_eddystoneText);
                return params;
            }
        };

        RequestQueue requestQueue = VolleyHelper.getInstance(context).getRequestQueue();
        requestQueue.add(postRequest);
    }

    /**
     * A WebViewClient made for each bind that keeps link navigation inside the row's WebView and
     * hides the row's progress bar when it is created and again when a page finishes.
     */
    private class MyBrowser extends WebViewClient {
        private int position;
        private ProgressBar progressBar;

        public MyBrowser(int position, ProgressBar progress_bar_webviewList) {
            this.position = position;
            this.progressBar = progress_bar_webviewList;
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The link is loaded in the same WebView, so a tapped link never leaves the row for
            // another app.
            view.loadUrl(url);
            return false;
        }

        /**
         * Overload used on API 24 and later, which passes a request object instead of a URL
         * string; it loads the link the same way as the older one.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load errors appear as a toast with the WebView's error description; the progress bar
            // is left as it is.
            Toast.makeText(context, "Oh no! " + description, Toast.LENGTH_SHORT).show();
        }
    }
}
