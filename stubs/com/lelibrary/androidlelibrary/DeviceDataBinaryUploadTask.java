package com.lelibrary.androidlelibrary;

import android.content.Context;

/**
 * Stand-in for the LE library's binary upload handler (not served): the answer as bytes.
 */
public abstract class DeviceDataBinaryUploadTask extends HttpTask.Handler {

    public DeviceDataBinaryUploadTask(Context context) {
    }

    @Override
    protected void onResponse(byte[] response) {
        onSuccess(response);
    }

    protected abstract void onSuccess(byte[] output);
}
