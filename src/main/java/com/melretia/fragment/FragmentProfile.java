/*
 * Requests the signed-in user's profile once the activity exists and, in the answer callback,
 * parses the whole JSON answer into a UserLoginModel with Gson. Five text views are then filled
 * from it: name, email, outlet code, points and achievement level.
 */
package com.melretia.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melretia.activity.R;
import com.melretia.model.UserLoginModel;
import com.melretia.utility.ConsumerRequest;
import com.melretia.utility.TextViewUtils;
import com.melretia.webservice.WebConfig;

import okhttp3.FormBody;

/**
 * The signed-in user's profile, as user/profile gives it.
 */
public class FragmentProfile extends Fragment {

    public static FragmentProfile newInstance(Bundle bundle) {
        FragmentProfile fragment = new FragmentProfile();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The form is empty; the text views are filled only inside the callback, once the answer
        // has come back.
        ConsumerRequest.post(this, WebConfig.WS_USER_PROFILE, false, new FormBody.Builder(), answer -> {
            View view = getView();
            UserLoginModel profile = new Gson().fromJson(answer.toString(), UserLoginModel.class);
            // First and last name are joined with a single space.
            TextViewUtils.setText((TextView) view.findViewById(R.id.txt_profile_name), profile.getFirstName() + " " + profile.getLastName());
            TextViewUtils.setText((TextView) view.findViewById(R.id.txt_profile_email), profile.getPrimaryEmail());
            TextViewUtils.setText((TextView) view.findViewById(R.id.txt_profile_outlet), profile.getOutletCode());
            // A null total is shown as 0 through the profile_points format, so a profile without
            // points still shows a number.
            TextViewUtils.setText((TextView) view.findViewById(R.id.txt_profile_points), getString(R.string.profile_points, profile.getTotalPoints() == null ? 0 : profile.getTotalPoints()));
            TextViewUtils.setText((TextView) view.findViewById(R.id.txt_profile_level), profile.getAchievementLevel());
        });
    }
}
