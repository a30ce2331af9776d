package com.lelibrary.androidlelibrary;

import android.os.AsyncTask;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import coolerIoT.HarborCredentials;

/**
 * Stand-in for the LE library's upload task (not served): one POST on the thread pool, whose
 * answer goes to the handler on the main thread, onSuccess or onFailure.
 */
public class HttpTask {

    /** What the two upload handlers share: turning the answer into their own onSuccess. */
    public abstract static class Handler {
        protected abstract void onResponse(byte[] response) throws Exception;

        protected abstract void onFailure(Exception error);
    }

    private final HarborCredentials credentials;
    private final Handler handler;
    private int connectionTimeout = 30000;

    public HttpTask(HarborCredentials credentials, Handler handler) {
        this.credentials = credentials;
        this.handler = handler;
    }

    public void setConnectionTimeout(int milliseconds) {
        connectionTimeout = milliseconds;
    }

    public void executeFromThreadPool(String url, byte[] body, String contentType) {
        post(url, body, contentType);
    }

    /** Posts the form; name tells the request apart in the log. */
    public void executeFromThreadPool(String url, List<NameValuePair> form, String name) {
        StringBuilder body = new StringBuilder();
        try {
            for (NameValuePair pair : form) {
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(pair.getName(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        post(url, body.toString().getBytes(), "application/x-www-form-urlencoded");
    }

    private void post(final String url, final byte[] body, final String contentType) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(connectionTimeout);
                    connection.setReadTimeout(connectionTimeout);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", contentType);
                    if (credentials != null) {
                        connection.setRequestProperty("UserName", credentials.getUserName());
                    }
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return new java.io.IOException("HTTP " + connection.getResponseCode());
                    }
                    ByteArrayOutputStream response = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            response.write(buffer, 0, n);
                        }
                    }
                    return response.toByteArray();
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Exception) {
                    handler.onFailure((Exception) result);
                    return;
                }
                try {
                    handler.onResponse((byte[]) result);
                } catch (Exception e) {
                    handler.onFailure(e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
