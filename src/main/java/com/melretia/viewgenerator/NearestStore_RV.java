/*
 * Binds nearby-store rows for a RecyclerView: getHolderInstance inflates a row and caches its
 * views, and onBindViewHolder fills them from a LocationModel, building an address line and
 * tagging both the row root and the direction icon with the model. onClick dispatches on the view
 * id. A row tap opens FeedbackActivity, first asking through a yes/no dialog when an
 * available-from value is set, and a direction tap asks GetLocationUtils for map directions from
 * the position held by NearestStoreActivity to the store's coordinates. Opening feedback here
 * needs a network check to pass and sends only the location model.
 */
package com.melretia.viewgenerator;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melretia.activity.FeedbackActivity;
import com.melretia.activity.NearestStoreActivity;
import com.melretia.activity.R;
import com.melretia.model.LocationModel;
import com.melretia.utility.CommonUtils;
import com.melretia.utility.GetLocationUtils;
import com.melretia.utility.MyAlertDialog;
import com.melretia.utility.TextViewUtils;

public final class NearestStore_RV implements View.OnClickListener {

    private Context context = null;
    private LayoutInflater layoutinflater = null;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> recyclerViewAdapter = null;
    private Fragment fragment = null;

    public NearestStore_RV(final Context context_, LayoutInflater layoutinflater_,
            Fragment fragment_, RecyclerView.Adapter<RecyclerView.ViewHolder> recyclerViewAdapter_) {
        this.context = context_;
        this.layoutinflater = layoutinflater_;
        this.fragment = fragment_;
        this.recyclerViewAdapter = recyclerViewAdapter_;
    }


    /**
     * attachToRoot is false because RecyclerView adds the item view to the parent itself.
     */
    public NearestStoreHolder getHolderInstance(ViewGroup parent) {
        View v = layoutinflater.inflate(R.layout.row_nearest_store_list, parent, false);
        return new NearestStoreHolder(v);
    }

    public synchronized void onBindViewHolder(final RecyclerView.ViewHolder holder, int position, LocationModel locationModel_) {
        // The cast requires a holder created by getHolderInstance, since any other ViewHolder type
        // throws ClassCastException.
        NearestStoreHolder storeHolder = (NearestStoreHolder) holder;
        if (locationModel_ != null && storeHolder != null) {
            storeHolder.llay_row_rootview.setTag(locationModel_);
            storeHolder.llay_row_rootview.setOnClickListener(this);
            setLocationImageUrl(storeHolder.img_locationLogoUrl, locationModel_.getLocationLogoUrl());

            TextViewUtils.setText(storeHolder.txt_locationName, locationModel_.getLocationName());

            TextViewUtils.setText(storeHolder.txt_distance, locationModel_.getDistance());

            TextViewUtils.setText(storeHolder.txt_address, getAddressText(locationModel_));

            // Concatenating with "" turns the location code into text whatever its type.
            TextViewUtils.setText(storeHolder.txt_locationCode, context.getString(R.string.home_locationCode),
                    "" + locationModel_.getLocationCode());


            // Unlike the outlet row, the fourth argument here is the home_lastSurvey_blanktext
            // string rather than an empty one.
            TextViewUtils.setText(storeHolder.txt_lastSurvey, null,
                    locationModel_.getLastSurvey(), context.getString(R.string.home_lastSurvey_blanktext));

            // The points view is hidden on every bind, so its text is filled in but never visible
            // from this class.
            storeHolder.txt_lastSurveyPoints.setVisibility(View.GONE);
            TextViewUtils.setText(storeHolder.txt_lastSurveyPoints, context.getString(R.string.home_lastsurveypoints),
                    "" + locationModel_.getLastSurveyPoints());

            // The direction icon gets the same model tag so that onClick can read the destination
            // coordinates from it.
            storeHolder.img_direction.setTag(locationModel_);
            storeHolder.img_direction.setOnClickListener(this);
        }
    }

    /**
     * Caches the row's views once per inflated item so that binding needs no further lookups.
     */
    public class NearestStoreHolder extends RecyclerView.ViewHolder {
        private LinearLayout llay_row_rootview = null;
        private ImageView img_locationLogoUrl = null;
        private TextView txt_locationName = null;
        private TextView txt_distance = null;
        private TextView txt_address = null;
        private TextView txt_locationCode = null;
        private TextView txt_lastSurvey = null;
        private TextView txt_lastSurveyPoints = null;
        private ImageView img_direction;

        public NearestStoreHolder(View itemView) {
            super(itemView);

            llay_row_rootview = (LinearLayout) itemView.findViewById(R.id.llay_row_rootview);
            img_locationLogoUrl = (ImageView) itemView.findViewById(R.id.img_locationLogoUrl);
            txt_locationName = (TextView) itemView.findViewById(R.id.txt_locationName);
            txt_distance = (TextView) itemView.findViewById(R.id.txt_distance);
            txt_address = (TextView) itemView.findViewById(R.id.txt_address);
            txt_locationCode = (TextView) itemView.findViewById(R.id.txt_locationCode);
            txt_lastSurvey = (TextView) itemView.findViewById(R.id.txt_lastSurvey);
            txt_lastSurveyPoints = (TextView) itemView.findViewById(R.id.txt_lastSurveyPoints);
            img_direction = (ImageView) itemView.findViewById(R.id.img_direction);
        }
    }

    /**
     * Same loading rule as the outlet row: placeholder for an empty URL, otherwise the URL with
     * the placeholder shown until it loads, and Glide exceptions are printed and swallowed.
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
    public void onClick(View v) {
        CommonUtils.hideSoftKeyboard(v);
        if (v.getTag() != null) {
            // Both clickable views carry a LocationModel tag, so this cast holds for either id.
            LocationModel locationModel_ = (LocationModel) v.getTag();
            if (locationModel_ != null) {
                if (v.getId() == R.id.llay_row_rootview) {
                    if (locationModel_.getIsFeedbackAvailable()) {
                        if (TextUtils.isEmpty(locationModel_.getFeedbackAvailableFrom())) {
                            goToFeedback(locationModel_);
                        } else {
                            askForFeedback(locationModel_);
                        }
                    }
                } else if (v.getId() == R.id.img_direction) {
                    // Directions require the context to be a NearestStoreActivity, and with any
                    // other context type this cast throws.
                    NearestStoreActivity nearestStoreActivity = (NearestStoreActivity) context;
                    // Without location utils there is no current position, so no directions are
                    // requested.
                    if (nearestStoreActivity != null && nearestStoreActivity.getLocationUtils() != null) {
                        GetLocationUtils.MapDirection(context, nearestStoreActivity.getLocationUtils().getLatitude(),
                                nearestStoreActivity.getLocationUtils().getLongitude(),
                                locationModel_.getLatitude(), locationModel_.getLongitude());
                    }
                }
            }
        }
    }

    /**
     * Confirmation dialog with the available-from value in its message, where only the positive
     * button proceeds to goToFeedback.
     */
    private synchronized void askForFeedback(final LocationModel locationModel) {
        final MyAlertDialog myAlertDialog = new MyAlertDialog(context);
        myAlertDialog.setMyAlertDialog(0, context.getString(R.string.feedback_title),
                String.format(context.getString(R.string.feedback_alertmessage),
                        locationModel.getFeedbackAvailableFrom()), true,
                context.getString(R.string.alert_YES), true,
                context.getString(R.string.alert_NO), false,
                null, new MyAlertDialog.OnAlertActivityListener() {
                    @Override
                    public void onPositiveClick(boolean isSelectedItem, Object object) {
                        goToFeedback(locationModel);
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
     * Nothing happens when CommonUtils.CheckNetwork reports false. The activity is always started
     * from the context without a result, even when a fragment was given.
     */
    private void goToFeedback(LocationModel locationModel) {
        if (locationModel != null && context != null && CommonUtils.CheckNetwork(context, null)) {
            Intent intent = new Intent(context, FeedbackActivity.class);
            intent.putExtra("key_locationmodel", locationModel);
            context.startActivity(intent);
        }
    }

    /**
     * Joins street, city, state and country with single spaces and skips empty parts. For example,
     * an empty street, city "Springfield", an empty state and country "US" produce "Springfield
     * US"; all parts empty gives "".
     */
    private String getAddressText(LocationModel locationModel_) {
        String addressText = "";
        if (!TextUtils.isEmpty(locationModel_.getStreetAddress())) {
            addressText = addressText + locationModel_.getStreetAddress();
        }

        if (!TextUtils.isEmpty(locationModel_.getCity())) {
            // A space is added only when text already exists, which keeps the result from starting
            // with a space when earlier parts are empty.
            if (!TextUtils.isEmpty(addressText)) {
                addressText = addressText + " " + locationModel_.getCity();
            } else {
                addressText = addressText + locationModel_.getCity();
            }
        }

        if (!TextUtils.isEmpty(locationModel_.getState())) {
            if (!TextUtils.isEmpty(addressText)) {
                addressText = addressText + " " + locationModel_.getState();
            } else {
                addressText = addressText + locationModel_.getState();
            }
        }

        if (!TextUtils.isEmpty(locationModel_.getCountry())) {
            if (!TextUtils.isEmpty(addressText)) {
                addressText = addressText + " " + locationModel_.getCountry();
            } else {
                addressText = addressText + locationModel_.getCountry();
            }
        }

        return addressText;
    }
}
