package com.melretia.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue.
 */
public class VolleyHelper {

    private static VolleyHelper instance;
    private final Context context;
    private final RequestQueue requestQueue;

    private VolleyHelper(Context context) {
        this.context = context.getApplicationContext();
        requestQueue = Volley.newRequestQueue(this.context);
    }

    /** One queue for the application (a new application, as in a new process, gets its own). */
    public static synchronized VolleyHelper getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new VolleyHelper(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /** A null tag leaves the tag the request already has. */
    public <T> void addToRequestQueue(Request<T> request, String tag) {
        if (tag != null) {
            request.setTag(tag);
        }
        requestQueue.add(request);
    }
}
