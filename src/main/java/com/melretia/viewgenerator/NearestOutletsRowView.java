/*
 * Builds adapter rows for nearby outlets and turns a tap on a row into opening the feedback
 * screen. getView binds a LocationModel into the row's cached views, stores the model as the row
 * root's tag and sets this object as its click listener, and onClick reads that tag back. When
 * feedback is available, an empty "available from" value goes straight to goToFeedback, while any
 * other value first shows a yes/no dialog from askForFeedback whose positive button calls
 * goToFeedback. goToFeedback builds the Intent for FeedbackActivity, adding the question set
 * picked by getSurveyQuestions when a survey list is present. The static helpers take context,
 * fragment and list as parameters instead of reading instance fields.
 */
package com.melretia.viewgenerator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.bugfender.MyBugfender;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melretia.activity.FeedbackActivity;
import com.melretia.activity.R;
import com.melretia.model.LocationModel;
import com.melretia.model.SurveyQuestionFeedbackModel;
import com.melretia.utility.CommonUtils;
import com.melretia.utility.MyAlertDialog;
import com.melretia.utility.TextViewUtils;

import java.util.List;

public class NearestOutletsRowView implements View.OnClickListener {

    /**
     * Log tag, static so that the static feedback helpers can use it as well.
     */
    private final static String TAG = NearestOutletsRowView.class.getCanonicalName();
    private Context context;
    private Fragment fragment;
    private SharedPreferences mSharedPreferences_Private = null;
    /**
     * Passed unchanged into goToFeedback on every row tap; when null, the Intent carries only the
     * location model.
     */
    private List<SurveyQuestionFeedbackModel> surveyQuestions = null;

    public NearestOutletsRowView(Context context, Fragment fragment, List<SurveyQuestionFeedbackModel> surveyQuestions_) {
        this.context = context;
        this.fragment = fragment;
        this.surveyQuestions = surveyQuestions_;
        mSharedPreferences_Private = context.getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);
    }

    /**
     * backGroundDrawable is a drawable resource id that is applied to the row root on every bind,
     * so each position can choose its own background.
     */
    public synchronized View getView(final LayoutInflater inflater, View convertView,
            ViewGroup parent, LocationModel locationModel_,
            int backGroundDrawable) {
        View view;
        NearestOutletsViewHolder outletsViewHolder;
        // A new row caches its views in a holder stored under the keyed tag
        // R.id.llay_row_rootview, which leaves the plain tag of the row root free to hold the
        // location model.
        if (convertView == null) {
            view = inflater.inflate(R.layout.row_nearest_outlets, parent, false);
            outletsViewHolder = new NearestOutletsViewHolder(view);
            view.setTag(R.id.llay_row_rootview, outletsViewHolder);
        } else {
            view = convertView;
            // A recycled convertView must have been produced by this method, otherwise the keyed
            // tag is null or of another type.
            outletsViewHolder = (NearestOutletsViewHolder) convertView.getTag(R.id.llay_row_rootview);
        }

        // With a null model the row is returned without rebinding, so a recycled row keeps
        // whatever it last showed.
        if (locationModel_ != null) {
            outletsViewHolder.llay_row_rootview.setBackgroundResource(backGroundDrawable);
            // The tag is overwritten on each bind so that a recycled row's click resolves to the
            // item now shown, not the one it was first built for.
            outletsViewHolder.llay_row_rootview.setTag(locationModel_);
            outletsViewHolder.llay_row_rootview.setOnClickListener(this);

            setLocationImageUrl(outletsViewHolder.img_locationLogoUrl, locationModel_.getLocationLogoUrl());

            TextViewUtils.setText(outletsViewHolder.txt_locationName, locationModel_.getLocationName());

            TextViewUtils.setText(outletsViewHolder.txt_locationType, locationModel_.getLocationType());

            TextViewUtils.setText(outletsViewHolder.txt_distance, locationModel_.getDistance());

            TextViewUtils.setText(outletsViewHolder.txt_lastSurvey, null,
                    locationModel_.getLastSurvey(), "");

            // Points appear only when positive: 15 produces "15", while 0 or -3 produce an empty
            // value; the leading "" turns either branch into a String.
            TextViewUtils.setText(outletsViewHolder.txt_lastSurveyPoints, context.getString(R.string.home_lastsurveypoints),
                    "" + (locationModel_.getLastSurveyPoints() > 0 ? locationModel_.getLastSurveyPoints() :
                            ""));
        }
        return view;
    }

    /**
     * Holds the findViewById lookups, which run once per inflated row instead of on every bind.
     */
    private class NearestOutletsViewHolder {
        LinearLayout llay_row_rootview;
        ImageView img_locationLogoUrl;
        TextView txt_locationName;
        TextView txt_locationType;
        TextView txt_distance;
        TextView txt_lastSurvey;
        TextView txt_lastSurveyPoints;

        public NearestOutletsViewHolder(View view) {
            llay_row_rootview = (LinearLayout) view.findViewById(R.id.llay_row_rootview);
            img_locationLogoUrl = (ImageView) view.findViewById(R.id.img_locationLogoUrl);
            txt_locationName = (TextView) view.findViewById(R.id.txt_locationName);
            txt_locationType = (TextView) view.findViewById(R.id.txt_locationType);
            txt_distance = (TextView) view.findViewById(R.id.txt_distance);
            txt_lastSurvey = (TextView) view.findViewById(R.id.txt_lastSurvey);
            txt_lastSurveyPoints = (TextView) view.findViewById(R.id.txt_lastSurveyPoints);
        }
    }

    /**
     * A null or empty URL loads the placeholder drawable directly, and otherwise the URL is loaded
     * with the placeholder shown until it arrives. Exceptions thrown while starting a Glide load
     * are printed and swallowed so that binding the rest of the row continues.
     */
    private void setLocationImageUrl(final ImageView imageView, String locationLogoUrl) {
        if (imageView != null) {
            if (TextUtils.isEmpty(locationLogoUrl)) {
                try {
                    Glide.with(context).load(R.drawable.ic_store_placeholder).into(imageView);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    Glide.with(context).load(locationLogoUrl)
                            .placeholder(R.drawable.ic_store_placeholder)
                            .into(imageView);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The soft keyboard is hidden before any navigation or dialog begins.
        CommonUtils.hideSoftKeyboard(view);
        if (view.getTag() != null) {
            if (view.getId() == R.id.llay_row_rootview) {
                LocationModel locationModel_ = (LocationModel) view.getTag();
                if (locationModel_ != null && locationModel_.getIsFeedbackAvailable()) {
                    if (TextUtils.isEmpty(locationModel_.getFeedbackAvailableFrom())) {
                        // Zero for both QR arguments marks this as a non-QR search, so
                        // goToFeedback stamps the current time as the capture time.
                        goToFeedback(context, fragment, locationModel_, surveyQuestions, 0, 0);
                    } else {
                        askForFeedback(context, fragment, locationModel_, surveyQuestions, 0, 0);
                    }
                }
            }
        }
    }

    /**
     * The dialog message formats feedback_alertmessage with the model's available-from value. Only
     * the positive button continues, passing the QR flag and time through unchanged, while the
     * negative button and back press just close the dialog.
     */
    public static final synchronized void askForFeedback(final Context context, final Fragment fragment,
            final LocationModel locationModel,
            final List<SurveyQuestionFeedbackModel> surveyQuestions,
            final int is_qrCodeSearch_, final long qrCodeCapture_Time_) {
        final MyAlertDialog myAlertDialog = new MyAlertDialog(context);
        myAlertDialog.setMyAlertDialog(0, context.getString(R.string.feedback_title),
                String.format(context.getString(R.string.feedback_alertmessage),
                        locationModel.getFeedbackAvailableFrom()), true,
                context.getString(R.string.alert_YES), true,
                context.getString(R.string.alert_NO), false,
                null, new MyAlertDialog.OnAlertActivityListener() {
                    @Override
                    public void onPositiveClick(boolean isSelectedItem, Object object) {
                        goToFeedback(context, fragment, locationModel, surveyQuestions, is_qrCodeSearch_,
                                qrCodeCapture_Time_);
                    }

                    @Override
                    public void onNegativeClick(Object object) {
                    }

                    @Override
                    public void onBackPressedAlert(boolean isSelectedItem, Object object) {
                    }
                }
        );
        myAlertDialog.show();
    }

    /**
     * A null model or context does nothing. With a fragment the result comes back through
     * FeedbackActivity.REQUEST_FEEDBACK, otherwise the activity starts without a result.
     */
    public static synchronized void goToFeedback(final Context context, final Fragment fragment, LocationModel locationModel,
            List<SurveyQuestionFeedbackModel> surveyQuestions,
            int is_qrCodeSearch_, long codeCapture_Time) {
        if (locationModel != null && context != null) {
            Intent intent = new Intent(context, FeedbackActivity.class);
            intent.putExtra("key_locationmodel", locationModel);
            if (surveyQuestions != null) {
                MyBugfender.Log.d(TAG, "NearestOutletsRowView  surveyQuestions Size => " + surveyQuestions.size());
                // The offline flag, QR extras and question set are added only when a survey list
                // exists, so a null list yields an Intent holding just the location model.
                intent.putExtra("key_offline", true);
                intent.putExtra("key_qrcodesearch", is_qrCodeSearch_);
                // The given capture time is only used for QR code searches
                intent.putExtra("key_qrcodecapturetime", is_qrCodeSearch_ == 1 ? codeCapture_Time : System.currentTimeMillis());
                // This extra may be null when no entry in the list matches the location's survey
                // type.
                intent.putExtra("key_surveyquestionfeedbackmodel", getSurveyQuestions(locationModel.getSurveyTypeId(), surveyQuestions));
            } else {
                MyBugfender.Log.d(TAG, "NearestOutletsRowView  surveyQuestions NULL");
            }
            if (fragment != null) {
                // With a fragment, the result for REQUEST_FEEDBACK returns to that fragment.
                // Without one the activity is started with no result expected.
                fragment.startActivityForResult(intent, FeedbackActivity.REQUEST_FEEDBACK);
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Linear scan that returns the first entry whose survey type id equals surveyTypeId, compared
     * by intValue so that Integer identity does not matter. For example, with type ids [3, 5, 5]
     * and surveyTypeId 5 it returns index 1. A null list or no match returns null.
     */
    public static final synchronized SurveyQuestionFeedbackModel getSurveyQuestions(Integer surveyTypeId,
            List<SurveyQuestionFeedbackModel> surveyQuestions) {
        if (surveyQuestions != null) {
            for (int i = 0; i < surveyQuestions.size(); i++) {
                if (surveyQuestions.get(i).getSurveyTypeId().intValue() == surveyTypeId.intValue()) {
                    MyBugfender.Log.d(TAG, "NearestOutletsRowView  getSurveyQuestions  surveyTypeId => " + surveyTypeId);
                    return surveyQuestions.get(i);
                }
            }
        }
        return null;
    }
}
