/*
 * Builds the URL and adds the token, posts off the main thread through CommonUtils, then routes
 * the JSON answer back on the main thread. When the device is offline the call is skipped with a
 * toast. The handler runs only when "success" is true and the fragment still has a view.
 */
package com.melretia.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.melretia.activity.R;
import com.melretia.webservice.WebConfig;

import org.json.JSONObject;

import okhttp3.FormBody;

/**
 * A form POST to the consumer API for a fragment, with the session's token: a successful answer
 * goes to the handler; a failed one signs out on an invalid token or is shown as a toast.
 */
public class ConsumerRequest {

    /**
     * Called on the main thread with the parsed answer; anything it throws is caught and shown as
     * the server-down message.
     */
    public interface Answer {
        void on(JSONObject answer) throws Exception;
    }

    public static void post(final Fragment fragment, String endpoint, boolean v2, FormBody.Builder form, final Answer handler) {
        if (!CommonUtils.CheckNetwork(fragment.getActivity(), null)) {
            return;
        }
        SharedPreferences prefs = fragment.getActivity().getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);
        // The prefix index picks the server base and defaults to 0 when none is stored.
        int prefix = prefs.getInt("sp_prefix_index", 0);
        final String url = v2 ? WebConfig.getURIV2(prefix, endpoint) : WebConfig.getURIV1(prefix, endpoint);
        // The token is added to the caller's own builder.
        final FormBody body = form.add("authToken", prefs.getString("sp_authtoken", "")).build();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return new CommonUtils().OKHTTP_PostConnection(url, body);
            }

            @Override
            protected void onPostExecute(String result) {
                // If the fragment's view is gone, the answer is dropped rather than shown on a
                // screen that no longer exists.
                if (fragment.getView() == null) {
                    return;
                }
                try {
                    // When NoPermission accepts the raw result, it is replaced by an answer
                    // carrying TOKEN_NOT_VALID, so it takes the failure path; a null or non-JSON
                    // result throws here.
                    JSONObject answer = WebConfig.NoPermission(result) ? new JSONObject().put("message", WebConfig.TOKEN_NOT_VALID) : new JSONObject(result);
                    if (answer.optBoolean("success")) {
                        handler.on(answer);
                    } else if (!LogoutUtils.isTokenInvaild(fragment.getActivity(), answer.optString("message"))) {
                        Toast.makeText(fragment.getActivity(), answer.optString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(fragment.getActivity(), fragment.getString(R.string.server_down_message), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
