/*
 * Shows a list of promotions fetched from the server, each with its redemption history, and
 * reloads it when the adapter calls back through its listener interface. onCreate warns if
 * offline, wires the back arrow, then posts a form request whose URL is built from a stored prefix
 * index and whose body carries the stored auth token and outlet id. The response handler parses
 * the JSON into PromotionListModel objects, replaces the list and sets a new PromotionListAdapter
 * on the ListView. A non-cancelable progress dialog covers the request and is dismissed in both
 * the response and error handlers. Leaving the screen starts HomeActivity with the activities
 * above it cleared.
 */
package com.melretia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melretia.net.VolleyHelper;
import com.melretia.adapter.PromotionListAdapter;
import com.melretia.model.PromotionListModel;
import com.melretia.utility.CommonUtils;
import com.melretia.webservice.UserUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionsActivity extends AppCompatActivity implements PromotionListAdapter.MyListener {

	private ImageView img_back_arrow;
	private ListView lv_promotion;

	private ProgressDialog pDialog;
	/**
	 * Only a starting value: getPromotionListFromUrl replaces it with a URL built from the stored
	 * prefix index before each request.
	 */
	private String UrlforGetList = "https://portal-qa.example/controllers/consumer/user/GetAllEddystoneURLPromotions";

	/**
	 * Replaced by a fresh list on each response whose success flag is true, so results do not pile
	 * up across reloads.
	 */
	private ArrayList<PromotionListModel> promotionArrayList = new ArrayList<>();
	/**
	 * Reassigned for each promotion while parsing, so every promotion keeps the history list it
	 * was built with rather than sharing one.
	 */
	private ArrayList<PromotionListModel.PromotionListDetailModel> RedemptionHistoryList = new ArrayList<>();

	private  PromotionListModel promotionListModel = null;
	PromotionListModel.PromotionListDetailModel promotionListDetailModel = null;

	private PromotionListAdapter promotionListAdapter = null;
	public static ArrayList<PromotionListModel.PromotionListDetailModel> promotionModelDetailArrayList = new ArrayList<>();

	/**
	 * Public and static; folderClicked only reads it and shows its current value as a toast, so it
	 * holds whatever was last assigned to it.
	 */
	public static String activate_status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_promotions);

		// Only warns; the request below is still sent.
		if (!CommonUtils.CheckNetworkNoMessage(this)) {
			Toast.makeText(this, "Not connected to Internet", Toast.LENGTH_SHORT).show();
		}

		// initUi must run before the request, because the response handler sets the adapter on
		// lv_promotion.
		initUi();

		getPromotionListFromUrl();

	}


	private void initUi() {
		lv_promotion = (ListView) findViewById(R.id.lv_promotion);
		img_back_arrow = (ImageView) findViewById(R.id.img_back_arrow);

		img_back_arrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes through the overridden onBackPressed below, so the arrow also leads to
				// HomeActivity.
				onBackPressed();
			}
		});
	}

	//Static promotion list data :
	private void setList() {

		//Promotion list 1
		ArrayList<PromotionListModel.PromotionListDetailModel> promotionListModelArrayList = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			PromotionListModel.PromotionListDetailModel promotionListModel = new PromotionListModel.PromotionListDetailModel();
			promotionListModel.promotion_detail_date = "Oct 16/17";
			promotionListModel.promotion_detail_notification = "14";
			promotionListModel.promotion_detail_redemption = "3";
			promotionListModelArrayList.add(promotionListModel);
		}

		//Promotion list 2
		ArrayList<PromotionListModel.PromotionListDetailModel> promotionListModelArrayList1 = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			PromotionListModel.PromotionListDetailModel promotionListModel = new PromotionListModel.PromotionListDetailModel();
			promotionListModel.promotion_detail_date = "Oct 16/17";
			promotionListModel.promotion_detail_notification = "14";
			promotionListModel.promotion_detail_redemption = "3";
			promotionListModelArrayList1.add(promotionListModel);
		}

		promotionListModel = new PromotionListModel();
		promotionListModel.promotion_url = "https://android-arsenal.com";
		promotionListModel.icon_back = R.drawable.ic_bannerbackgroundimage;
		promotionListModel.promotionListDetailArraylist = promotionListModelArrayList;

		promotionArrayList.add(promotionListModel);

		promotionListModel = new PromotionListModel();
		promotionListModel.promotion_url = "https://www.tutorialspoint.com";
		promotionListModel.icon_back = R.drawable.ic_bannerbackgroundimage;
		promotionListModel.promotionListDetailArraylist = promotionListModelArrayList1;

		promotionArrayList.add(promotionListModel);

		promotionListAdapter = new PromotionListAdapter(this, promotionArrayList, this);
		lv_promotion.setAdapter(promotionListAdapter);
	}


	/**
	 * Each call creates and shows a new blocking progress dialog and queues one POST; results
	 * arrive later on the response or error listener, so the list on screen stays as it was until
	 * then.
	 */
	private void getPromotionListFromUrl() {

		//START PROGRESS DIALOGUE
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Processing.....");
			pDialog.show();
			pDialog.setCanceledOnTouchOutside(false);
			// Neither back nor an outside touch can close it, so each listener must dismiss it
			// itself.
			pDialog.setCancelable(false);

			SharedPreferences mSharedPreferences_Private;
			mSharedPreferences_Private = getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);
			// The prefix index defaults to 0 when nothing was stored.
			UrlforGetList = UserUpdate.getURIV2(mSharedPreferences_Private.getInt("sp_prefix_index",0), "eddystoneURLPromotion/GetAll");

			StringRequest postRequest = new StringRequest(Request.Method.POST, UrlforGetList,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							Log.d("Response", response);

							try {
								JSONObject mainjsonObject = new JSONObject(response);
								// getString throws if the key is missing, which lands in the catch
								// below. Any value other than the text true, false included, skips
								// parsing with no message and leaves the previous list on screen.
								String status = mainjsonObject.getString("success");

								if (status.equals("true")) {
									promotionArrayList = new ArrayList<>();
									//START PARSING
									JSONArray jsonArray = mainjsonObject.getJSONArray("EddystonePromotion");
									// An empty array still reaches the adapter step below, which
									// clears the rows shown before.
									if (jsonArray.length() == 0) {
										Toast.makeText(PromotionsActivity.this, "List is empty", Toast.LENGTH_SHORT).show();
									}
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jsonObject = jsonArray.getJSONObject(i);

										// optString gives an empty string for absent keys, so
										// these fields never fail the parse, unlike the getBoolean
										// and getJSONArray calls below.
										String BarCodeId = jsonObject.optString("BarCodeId");
										String EddystonePromotionId = jsonObject.optString("EddystonePromotionId");
										String Title = jsonObject.optString("Title");
										String OutletId = jsonObject.optString("OutletId");
										String URLofpromotionPreview = jsonObject.optString("EddystonePromotionPreviewURL");

										// A missing or non-boolean IsActive or IsEditable throws
										// and abandons the whole list, not just this entry.
										boolean IsActive = jsonObject.getBoolean("IsActive");
										boolean IsEditable = jsonObject.getBoolean("IsEditable");

										String CountRedeemed = jsonObject.optString("CountRedeemed");
										String CountNotified = jsonObject.optString("CountNotified");
										String CreatedDate = jsonObject.optString("CreatedDate");
										String ActiveOn = jsonObject.optString("ActiveOn");
										String DatePreviousActivation = jsonObject.optString("DatePreviousActivation");
										String DatePreviousDeActivation = jsonObject.optString("DatePreviousDeActivation");

										RedemptionHistoryList = new ArrayList<PromotionListModel.PromotionListDetailModel>();
										// RedemptionHistory must be present; an empty array gives
										// a promotion with an empty history.
										JSONArray RedemptionArray = jsonObject.getJSONArray("RedemptionHistory");
										for (int j = 0; j < RedemptionArray.length(); j++) {
											JSONObject jsonObject1 = RedemptionArray.getJSONObject(j);

											String Date = jsonObject1.optString("Date");
											String red_CountNotified = jsonObject1.optString("CountNotified");
											String red_CountRedeemed = jsonObject1.optString("CountRedeemed");
											String org_OutletId = jsonObject1.optString("OutletId");

											promotionListDetailModel = new PromotionListModel.PromotionListDetailModel();
											promotionListDetailModel.promotion_detail_date = Date;
											promotionListDetailModel.promotion_detail_notification = red_CountNotified;
											promotionListDetailModel.promotion_detail_redemption = red_CountRedeemed;

											RedemptionHistoryList.add(promotionListDetailModel);
										}

										promotionListModel = new PromotionListModel();
										promotionListModel.promotion_url = URLofpromotionPreview;
										promotionListModel.pro_title = Title;
										promotionListModel.pro_CountRedeemed = CountRedeemed;
										promotionListModel.pro_CountNotified = CountNotified;
										promotionListModel.pro_DateCreated = CreatedDate;
										promotionListModel.pro_ActiveOn = ActiveOn;
										promotionListModel.pro_DatePreviousActivation = DatePreviousActivation;
										promotionListModel.pro_DatePreviousDeActivation = DatePreviousDeActivation;

										promotionListModel.pro_EddystonePromotionId = EddystonePromotionId;
										promotionListModel.IsActive = IsActive;
										promotionListModel.IsEditable = IsEditable;
										promotionListModel.pro_BarCodeId = BarCodeId;
										promotionListModel.pro_OutletId = OutletId;
										// pro_id identifies the row for its swipe state, so it must be unique.
										promotionListModel.setPro_id(EddystonePromotionId);
										promotionListModel.icon_back = R.drawable.ic_bannerbackgroundimage;
										promotionListModel.promotionListDetailArraylist = RedemptionHistoryList;


										promotionArrayList.add(promotionListModel);
									}
									// set adapter

									promotionListAdapter = new PromotionListAdapter(PromotionsActivity.this, promotionArrayList, PromotionsActivity.this);
									// A new adapter is built because promotionArrayList was
									// replaced rather than changed in place, so the old adapter
									// still points at the old list.
									lv_promotion.setAdapter(promotionListAdapter);
								}

							} catch (JSONException e) {
								// After a parse failure the dialog below still closes, and the
								// user is told as for a failed request.
								e.printStackTrace();
								Toast.makeText(PromotionsActivity.this, "server issue", Toast.LENGTH_SHORT).show();
							}

							// the dialog is not cancelable, so close it whatever the outcome
							if (pDialog.isShowing())
								pDialog.dismiss();

						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d("Error.Response", "error");
							if (pDialog.isShowing())
								pDialog.dismiss();
							Toast.makeText(PromotionsActivity.this, "server issue", Toast.LENGTH_SHORT).show();
						}
					}
			) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<>();
					// Both values fall back to empty strings when not stored, so the request is
					// still sent, with empty parameters.
					params.put("authToken", mSharedPreferences_Private.getString("sp_authtoken", ""));
					params.put("OutletId", mSharedPreferences_Private.getString("sp_outlet_id", ""));
					return params;

				}
			};

			// Volley delivers the listeners on the main thread, which is where they touch the
			// dialog and views.
			RequestQueue queue = VolleyHelper.getInstance(this).getRequestQueue();
			queue.add(postRequest);

	}

	// call event listner from Adapter class
	@Override
	public void folderClicked() {
		// Reloads the whole list from the server, so a change made through the adapter shows only
		// once the new response arrives, while the toast appears at once.
		getPromotionListFromUrl();
		Toast.makeText(this, activate_status, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		// The base call finishes this activity; the intent then brings HomeActivity forward, with
		// CLEAR_TOP removing any activities above an existing instance of it.
		super.onBackPressed();
		Intent intent = new Intent(this, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

}
