/*
 * Clears and saves the login session that is kept in private shared preferences. A web service
 * reply equal to the token-invalid message makes isTokenInvaild show a dialog whose buttons lead
 * to doLogout. doLogout wipes the session through doClearLogoutPreferences, stops the upload
 * service and opens the login screen. setLoginSharedPreferences writes the keys that isLogin,
 * isEmployee and isRetailer read back, chiefly "sp_authtoken".
 */
package com.melretia.utility;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.support.bugfender.MyBugfender;
import android.text.TextUtils;
import android.widget.Toast;

import com.melretia.activity.NotificationActivity;
import com.melretia.activity.R;
import com.melretia.common.preferences;
import com.melretia.config.GlobalSettings;
import com.melretia.model.UserLoginModel;
import com.melretia.services.UploadDataService;
import com.melretia.webservice.WebConfig;

public class LogoutUtils {

    private static final String TAG = LogoutUtils.class.getName();

    /**
     * Prefixing "" turns a null message into the text "null", so null returns false instead of
     * throwing; the comparison ignores case.
     */
    public static final boolean isTokenInvaildCheck(final String mWebservice_Message) {
        return (("" + mWebservice_Message).equalsIgnoreCase(WebConfig.TOKEN_NOT_VALID));
    }

    /**
     * Returns true as soon as the dialog is shown, before the user answers, so callers can stop
     * handling that reply; logout then happens later from the dialog callbacks.
     */
    public static final boolean isTokenInvaild(final Activity activity, final String mWebservice_Message) {
        if (isTokenInvaildCheck(mWebservice_Message)) {

            MyAlertDialog myAlertDialog = new MyAlertDialog(activity);
            myAlertDialog.setMyAlertDialog(0, null, activity.getString(R.string.tokeninvalid_message), true, activity.getString(R.string.alert_OK), false, null,true,null,new MyAlertDialog.OnAlertActivityListener() {
                @Override
                public void onPositiveClick(boolean isfinish, Object tag) {
                    // Logout runs here only when the dialog reports isfinish; the negative button
                    // below logs out in every case.
                    if (isfinish) {
                        doLogout(activity);
                    }
                }

                @Override
                public void onNegativeClick(Object tag) {
                    doLogout(activity);
                }

                @Override
                public void onBackPressedAlert(boolean isfinish, Object tag) {
                    if (isfinish){
                        doLogout(activity);
                    }
                }
            });
            myAlertDialog.show();
            return true;
        }
        return false;
    }

    /**
     * Keeps only the saved username and password and drops every other key, including
     * "sp_authtoken", so isLogin returns false afterwards.
     */
    public static final void doClearLogoutPreferences(Context context) {
        MyBugfender.Log.d(TAG, context.getString(R.string.menu_employee_logout));

        SharedPreferences mSharedPreferences_Private = context.getSharedPreferences("CocoColaSharedpreferences",Context.MODE_PRIVATE);

        // Both values must be read before clear() runs, since clear removes every key; missing
        // keys come back as "" and are stored as "".
        String Prefix_Username = mSharedPreferences_Private.getString("sp_prefix_username","");
        String Password = mSharedPreferences_Private.getString("sp_password","");

        Editor mEditor = mSharedPreferences_Private.edit();
        // The clear is committed on its own before the two values are put back in a second edit,
        // so the clear cannot remove them.
        mEditor.clear();
        mEditor.commit();

        Editor mEditor_New = mSharedPreferences_Private.edit();
        mEditor_New.putString("sp_prefix_username", Prefix_Username);
        mEditor_New.putString("sp_password", Password);
        mEditor_New.commit();

        // createSharedPref is called before clearAll so that clearAll has preferences to act on.
        GlobalSettings.createSharedPref(context);
        GlobalSettings.clearAll();

        // The alarm is cancelled with the same pending intent that NotificationActivity provides;
        // nothing is cancelled when no AlarmManager is returned.
        AlarmManager alarmManager = NotificationActivity.getAlarmManager(context.getApplicationContext());
        if(alarmManager != null) {
            alarmManager.cancel(NotificationActivity.getAlarmManagerPendingIntent(context.getApplicationContext()));
        }

        preferences.setIsLogin(context.getApplicationContext(), false);
    }

    /**
     * Any exception is only printed, so the steps after a failing one are skipped, for example the
     * login screen does not open if clearing throws.
     */
    public static final void doLogout(Activity activity) {
        try {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.menu_employee_logout), Toast
                    .LENGTH_SHORT).show();
            doClearLogoutPreferences(activity);

            // Service Check
            if (CommonUtils.isServiceRunning(activity.getApplicationContext(), UploadDataService.class.getName())) {
                activity.getApplicationContext().stopService(new Intent(activity.getApplicationContext(), UploadDataService.class));
            }
            OpenActivity.goToLogin(activity,false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null preferences object or an empty or missing token both count as logged out.
     */
    public static final boolean isLogin(SharedPreferences mSharedPreferences_Private) {
        return mSharedPreferences_Private != null && !TextUtils.isEmpty(mSharedPreferences_Private.getString("sp_authtoken",""));
    }

    /**
     * isEmployee and isRetailer add their own flag to the token check; the two flags are stored
     * separately, so both can be true.
     */
    public static final boolean isEmployee(SharedPreferences mSharedPreferences_Private) {
        return mSharedPreferences_Private != null
                && !TextUtils.isEmpty(mSharedPreferences_Private.getString("sp_authtoken",""))
                && mSharedPreferences_Private.getBoolean("sp_isemployee",false);
    }

    public static final boolean isRetailer(SharedPreferences mSharedPreferences_Private) {
        return mSharedPreferences_Private != null
                && !TextUtils.isEmpty(mSharedPreferences_Private.getString("sp_authtoken",""))
                && mSharedPreferences_Private.getBoolean("sp_isretailer",false);
    }

    /**
     * Does nothing when either argument is null; otherwise every key is written, with "" for empty
     * fields, so values from a previous login are overwritten.
     */
    public static final void setLoginSharedPreferences(SharedPreferences mSharedPreferences_Private, UserLoginModel userLoginModel) {
        if (mSharedPreferences_Private != null && userLoginModel != null) {
            Editor mEditor = mSharedPreferences_Private.edit();

            if (!TextUtils.isEmpty(userLoginModel.getFirstName())) {
                mEditor.putString("sp_firstname", userLoginModel.getFirstName());
            } else {
                mEditor.putString("sp_firstname", "");
            }

            if (!TextUtils.isEmpty(userLoginModel.getAuthToken())) {
                mEditor.putString("sp_authtoken", userLoginModel.getAuthToken());
            } else {
                // An empty token stored here makes isLogin return false after this login.
                mEditor.putString("sp_authtoken", "");
            }

            if (!TextUtils.isEmpty(userLoginModel.getOutletCode())) {
                mEditor.putString("sp_outlet_code", userLoginModel.getOutletCode());
            } else {
                mEditor.putString("sp_outlet_code", "");
            }

            if (!TextUtils.isEmpty(userLoginModel.getOutletId())) {
                mEditor.putString("sp_outlet_id", userLoginModel.getOutletId());
            } else {
                mEditor.putString("sp_outlet_id", "");
            }
            if (!TextUtils.isEmpty(userLoginModel.getPrimaryEmail())) {
                mEditor.putString("sp_primaryemail", userLoginModel.getPrimaryEmail());
            } else {
                mEditor.putString("sp_primaryemail", "");
            }
            mEditor.putBoolean("sp_isemployee", userLoginModel.getIsEmployee());
            mEditor.putBoolean("sp_isretailer", userLoginModel.getIsRetailer());
            // commit writes synchronously, so the keys are readable as soon as this method
            // returns.
            mEditor.commit();
        }
    }
}
