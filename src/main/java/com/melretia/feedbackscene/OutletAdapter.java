/*
 * Lists outlets from a LocationModel list, one row each with logo, name, type, distance, last
 * survey and points. Every bound row's root layout carries its model as a tag and this adapter as
 * its click listener. onClick reads the model back from the tag and passes it to the
 * OutletAdapterListener. The list is kept by reference, so getItemCount always reports its current
 * size.
 */
package com.melretia.feedbackscene;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melretia.activity.R;
import com.melretia.model.LocationModel;
import com.melretia.utility.CommonUtils;
import com.melretia.utility.TextViewUtils;

import java.util.List;

/**
 * This outlet adapter is used to show details of outlets.
 */
public class OutletAdapter extends RecyclerView.Adapter<OutletAdapter.ViewHolder> implements View.OnClickListener {
    private static final String TAG = "OutletAdapter";

    /**
     * Context used for Glide loads and for the points label string.
     */
    private Context mContext;
    private List<LocationModel> mLocationList;
    /**
     * Receives row clicks; when it is null, clicks only hide the keyboard.
     */
    private OutletAdapterListener mOutletAdapterListener;

    public OutletAdapter(Context context, List<LocationModel> locationModelList,OutletAdapterListener outletAdapterListener) {
        mContext = context;
        mLocationList = locationModelList;
        mOutletAdapterListener = outletAdapterListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View outletView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_nearest_outlets, parent, false);
        return new ViewHolder(outletView);
    }

    /**
     * Loads the logo image url and sets the outlet details in the respective views.
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LocationModel model = mLocationList.get(position);
         /*
         Alternate background color for rows.
         */
        int backgroundRes = (position % 2 == 0 ) ? R.drawable.rectangle_border_white : R.drawable.rectangle_border_lowgray;
        holder.mRootLayout.setBackgroundResource(backgroundRes);
        // Tag and listener are set on every bind because a recycled row must carry the model of
        // its new position.
        holder.mRootLayout.setTag(model);
        holder.mRootLayout.setOnClickListener(this);
        setLocationImageUrl(holder.mLocationImage, model.getLocationLogoUrl());
        TextViewUtils.setText(holder.mLocationName, model.getLocationName());
        TextViewUtils.setText(holder.mLocationType, model.getLocationType());
        TextViewUtils.setText(holder.mDistance, model.getDistance());
        TextViewUtils.setText(holder.mLastSurvey, null, model.getLastSurvey(), "");
        // Points are shown only when positive: 12 gives "12", while 0 or -3 gives "".
        TextViewUtils.setText(holder.mLastSurveyPoint,
                mContext.getString(R.string.home_lastsurveypoints),
                ""+(model.getLastSurveyPoints() > 0 ? model.getLastSurveyPoints() : ""));
    }

    /**
     * This method add click event on specific row of outlet.
     * @param v
     */
    @Override
    public void onClick(View v) {
        // The keyboard is hidden on every click, before the tag is checked.
        CommonUtils.hideSoftKeyboard(v);
        // A view without a model tag is ignored.
        if (v.getTag() == null) {
            return;
        }
        // Only the row root id is handled; any other id falls through the switch and does nothing.
        switch (v.getId()) {
            case R.id.llay_row_rootview:
                LocationModel model = (LocationModel) v.getTag();
                // Ask for feedback when a feedback-available date is set, otherwise open the outlet.
                if (model != null) {
                    if(TextUtils.isEmpty(model.getFeedbackAvailableFrom())) {
                        if(mOutletAdapterListener != null) {
                            mOutletAdapterListener.onItemClick(model);
                        }
                    } else {
                        if(mOutletAdapterListener != null) {
                            mOutletAdapterListener.askForFeedback(model);
                        }
                    }
                }
                break;
        }
    }

    /**
     * This method load location logo
     * @param locationImage
     * @param url
     */
    private void setLocationImageUrl(final ImageView locationImage, String url) {
        // A missing image view skips the load entirely.
        if (locationImage != null ) {
            // An empty or null url loads the placeholder drawable itself; otherwise the url is
            // loaded with the placeholder shown until it arrives.
            if(TextUtils.isEmpty(url)) {
                // Any exception from Glide is printed, and binding continues with the other
                // fields.
                try {
                    Glide.with(mContext).load(R.drawable.ic_store_placeholder).into(locationImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    Glide.with(mContext).load(url).placeholder(R.drawable.ic_store_placeholder).into(locationImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Return outlet list size
     * @return
     */
    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of failing.
        return mLocationList != null ? mLocationList.size() : 0;
    }

    /**
     * This class is used to define views
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mLocationImage;
        private TextView mLocationName;
        private TextView mLocationType;
        private TextView mDistance;
        private TextView mLastSurvey;
        private TextView mLastSurveyPoint;

        private LinearLayout mRootLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The root layout is the view that gets the background, the model tag and the click
            // listener.
            mRootLayout = itemView.findViewById(R.id.llay_row_rootview);
            mLocationImage = itemView.findViewById(R.id.img_locationLogoUrl);
            mLocationName = itemView.findViewById(R.id.txt_locationName);
            mLocationType = itemView.findViewById(R.id.txt_locationType);
            mDistance = itemView.findViewById(R.id.txt_distance);
            mLastSurvey = itemView.findViewById(R.id.txt_lastSurvey);
            mLastSurveyPoint = itemView.findViewById(R.id.txt_lastSurveyPoints);
        }
    }

    /**
     * Listener which will intimate observation on ui.
     */
    public interface OutletAdapterListener {
        public void onItemClick(LocationModel locationModel);
        public void askForFeedback(LocationModel locationModel);
    }
}
