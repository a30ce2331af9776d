package com.lelibrary.androidlelibrary;

import android.content.Context;

import org.json.JSONObject;

/**
 * Stand-in for the LE library's JSON upload handler (not served): the answer as a JSON object.
 */
public abstract class DeviceDataUploadTask extends HttpTask.Handler {

    public DeviceDataUploadTask(Context context) {
    }

    @Override
    protected void onResponse(byte[] response) throws Exception {
        onSuccess(new JSONObject(new String(response, "UTF-8")));
    }

    protected abstract void onSuccess(JSONObject output);
}
