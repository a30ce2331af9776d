/*
 * onCreate first handles a stop request and an existing session, and only then shows the form. The
 * login task posts the user name and password to user/login. On success it stores the session
 * before opening HomeActivity and finishing; a failure shows a dialog with the server's message,
 * or a server-down message when the answer cannot be parsed.
 */
package com.melretia.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melretia.abstractclass.BaseActivity;
import com.melretia.model.UserLoginModel;
import com.melretia.utility.CommonUtils;
import com.melretia.utility.LogoutUtils;
import com.melretia.utility.MyAlertDialog;
import com.melretia.webservice.WebConfig;

import okhttp3.FormBody;

/**
 * Sign-in: user name and password, POSTed to user/login. A valid session goes straight on to
 * HomeActivity.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Intent extra name that onCreate reads first.
     */
    public static final String EXTRA_STOP_APP = "stop_app";

    private SharedPreferences mSharedPreferences_Private;
    private EditText edt_username;
    private EditText edt_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With this extra set to true, the activity finishes before it reads the session or shows
        // any layout.
        if (getIntent().getBooleanExtra(EXTRA_STOP_APP, false)) {
            finish();
            return;
        }
        mSharedPreferences_Private = getSharedPreferences("CocoColaSharedpreferences", MODE_PRIVATE);
        // A stored session skips the form entirely; setContentView is never called on this path.
        if (LogoutUtils.isLogin(mSharedPreferences_Private)) {
            goToHome();
            return;
        }
        setContentView(R.layout.activity_login);
        edt_username = (EditText) findViewById(R.id.edt_username);
        edt_password = (EditText) findViewById(R.id.edt_password);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user name is trimmed but the password is taken as typed, so its leading or
                // trailing spaces count.
                String username = edt_username.getText().toString().trim();
                String password = edt_password.getText().toString();
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                    Toast.makeText(LoginActivity.this, getString(R.string.login_blank_message), Toast.LENGTH_SHORT).show();
                    return;
                }
                CommonUtils.hideSoftKeyboard(v);
                if (CommonUtils.CheckNetwork(LoginActivity.this, null)) {
                    new AsyncTask_UserLogin(username, password).execute();
                }
            }
        });
    }

    private void goToHome() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    private class AsyncTask_UserLogin extends AsyncTask<Void, Void, String> {
        private final String username;
        private final String password;

        AsyncTask_UserLogin(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... voids) {
            FormBody body = new FormBody.Builder().add("userName", username).add("password", password).build();
            // Login always uses prefix index 0, and the success branch stores 0, so later requests
            // use the same base.
            return new CommonUtils().OKHTTP_PostConnection(WebConfig.getURIV1(0, WebConfig.WS_USER_LOGIN), body);
        }

        @Override
        protected void onPostExecute(String result) {
            if (isFinishing()) {
                return;
            }
            UserLoginModel model = null;
            try {
                model = new Gson().fromJson(result, UserLoginModel.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            MyAlertDialog myAlertDialog = new MyAlertDialog(LoginActivity.this);
            if (model == null) {
                myAlertDialog.setMyAlertDialog(R.drawable.ic_network, getString(R.string.server_down_title), getString(R.string.server_down_message), true, getString(R.string.alert_OK), false, null, false, null, null);
                myAlertDialog.show();
            } else if (!model.getSuccess()) {
                // No icon or title, only the server's message.
                myAlertDialog.setMyAlertDialog(0, null, model.getMessage(), true, getString(R.string.alert_OK), false, null, false, null, null);
                myAlertDialog.show();
            } else {
                // The session is written with commit, which finishes before goToHome, so
                // HomeActivity's onCreate sees the new role and token. sp_userlogin_response keeps
                // the raw JSON answer.
                LogoutUtils.setLoginSharedPreferences(mSharedPreferences_Private, model);
                mSharedPreferences_Private.edit()
                        .putString("sp_userlogin_response", result)
                        .putInt("sp_prefix_index", 0)
                        .putString("sp_username", username)
                        .commit();
                goToHome();
            }
        }
    }
}
