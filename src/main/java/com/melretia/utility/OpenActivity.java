package com.melretia.utility;

import android.app.Activity;
import android.content.Intent;

import com.melretia.activity.LoginActivity;

public class OpenActivity {

    /**
     * Opens sign-in on a new task and closes the caller. isStopApp (a permission the app can't run
     * without was refused) closes sign-in as well, so the app stops.
     */
    public static void goToLogin(Activity activity, boolean isStopApp) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(LoginActivity.EXTRA_STOP_APP, isStopApp);
        activity.startActivity(intent);
        activity.finish();
    }
}
