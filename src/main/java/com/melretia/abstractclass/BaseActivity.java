/*
 * Abstract activity base that keeps a connectivity broadcast receiver registered from onCreate
 * until onDestroy for each subclass instance. On each broadcast the receiver checks the network
 * through CommonUtils. When connected, it reads the login state from a named shared-preferences
 * file. It only logs the outcome and changes no state.
 */
package com.melretia.abstractclass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.bugfender.MyBugfender;
import android.support.v7.app.AppCompatActivity;

import com.melretia.utility.CommonUtils;
import com.melretia.utility.LogoutUtils;

/**
 * The Class BaseActivity.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The m connectivity manager.
     */
    private ConnectivityManager mConnectivityManager;

    /**
     * The m connectivity receiver.
     */
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The login state is read only when this check reports a connection; otherwise a
                // single disconnect log line is written.
                if (CommonUtils.CheckNetworkNoMessage(context)) {
                    MyBugfender.Log.d(BaseActivity.class.getSimpleName(), "Internet connected");

                    final SharedPreferences sharedPreferences = context.getSharedPreferences("CocoColaSharedpreferences", MODE_PRIVATE);

                    if (!LogoutUtils.isLogin(sharedPreferences)) {

                        MyBugfender.Log.d(BaseActivity.class.getSimpleName(), "Login Required");
                    }
                } else {
                    MyBugfender.Log.d(BaseActivity.class.getSimpleName(), "Not connected to Internet");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // This registration is paired with the unregister in onDestroy, so the receiver hears
        // connectivity changes only while this activity instance exists.
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The field is assigned once at construction and never cleared here. The unregister must
        // run at most once per registration, since unregistering a receiver that is not registered
        // throws.
        if (mConnectivityReceiver != null) {
            unregisterReceiver(mConnectivityReceiver);
        }
    }
}
