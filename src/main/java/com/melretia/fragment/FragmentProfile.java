package com.melretia.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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
import com.melretia.utility.CommonUtils;
import com.melretia.utility.LogoutUtils;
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
        if (CommonUtils.CheckNetwork(getActivity(), null)) {
            final SharedPreferences prefs = getActivity().getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    return new CommonUtils().OKHTTP_PostConnection(WebConfig.getURIV1(prefs.getInt("sp_prefix_index", 0), WebConfig.WS_USER_PROFILE),
                            new FormBody.Builder().add("authToken", prefs.getString("sp_authtoken", "")).build());
                }

                @Override
                protected void onPostExecute(String result) {
                    showProfile(result);
                }
            }.execute();
        }
    }

    private void showProfile(String result) {
        View view = getView();
        if (view == null) {
            return;
        }
        UserLoginModel profile = null;
        try {
            profile = new Gson().fromJson(WebConfig.NoPermission(result) ? "{\"message\":\"" + WebConfig.TOKEN_NOT_VALID + "\"}" : result, UserLoginModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView name = view.findViewById(R.id.txt_profile_name);
        if (profile == null) {
            TextViewUtils.setText(name, getString(R.string.server_down_message));
        } else if (!profile.getSuccess()) {
            if (!LogoutUtils.isTokenInvaild(getActivity(), profile.getMessage())) {
                TextViewUtils.setText(name, profile.getMessage());
            }
        } else {
            TextViewUtils.setText(name, profile.getFirstName() + " " + profile.getLastName());
            TextViewUtils.setText((TextView) view.findViewById(R.id.txt_profile_email), profile.getPrimaryEmail());
            TextViewUtils.setText((TextView) view.findViewById(R.id.txt_profile_outlet), profile.getOutletCode());
            TextViewUtils.setText((TextView) view.findViewById(R.id.txt_profile_points), getString(R.string.profile_points, profile.getTotalPoints() == null ? 0 : profile.getTotalPoints()));
            TextViewUtils.setText((TextView) view.findViewById(R.id.txt_profile_level), profile.getAchievementLevel());
        }
    }
}
