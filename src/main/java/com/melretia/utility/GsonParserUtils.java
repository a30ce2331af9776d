package com.melretia.utility;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.melretia.model.UserLoginModel;

/**
 * Models parsed from the JSON that the session store keeps.
 */
public class GsonParserUtils {

    /**
     * The saved login ("sp_userlogin_response"), or null when there is none or it does not parse.
     */
    public static UserLoginModel getUserLoginModel(Context context) {
        String json = context.getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE).getString("sp_userlogin_response", "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, UserLoginModel.class);
        } catch (Exception e) {
            return null;
        }
    }
}
