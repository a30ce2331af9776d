/*
 * Static helpers for the screens, plus one instance method that POSTs through a shared OkHttp
 * client. The network checks read the active connection, and CheckNetwork adds a toast when there
 * is none. The keyboard helpers all come down to hideSoftKeyboard. OKHTTP_PostConnection blocks,
 * so it has to run off the main thread, as ConsumerRequest runs it inside an AsyncTask.
 */
package com.melretia.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.melretia.activity.R;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Helpers shared by the screens: network checks, keyboard, toasts, bar heights and the blocking
 * POST that the AsyncTasks use.
 */
public class CommonUtils {

    /**
     * One client serves every call, so connections and threads are reused; it allows 60 s to
     * connect and 120 s each for reads and writes.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS).build();

    public static boolean CheckNetworkNoMessage(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and a missing active network both count as offline.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Like CheckNetworkNoMessage, but says so when there is no network: the given message, or
     * the standard one when it is null.
     */
    public static boolean CheckNetwork(Context context, String message) {
        if (CheckNetworkNoMessage(context)) {
            return true;
        }
        // The toast appears only on failure; the return value tells the caller whether to go on.
        Toast.makeText(context, message != null ? message : context.getString(R.string.no_internet_message), Toast.LENGTH_LONG).show();
        return false;
    }

    public static void hideSoftKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding the keyboard needs the window token of a view in that window; a null view is
            // ignored.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboardFrom(Context context, EditText editText) {
        hideSoftKeyboard(editText);
    }

    public static void alerthideSoftKeyboard(AlertDialog alertDialog) {
        // Nothing happens when the dialog has no focused view.
        if (alertDialog != null && alertDialog.getCurrentFocus() != null) {
            hideSoftKeyboard(alertDialog.getCurrentFocus());
        }
    }

    public static void ShowToast(Context context, String message, int duration, int gravity, float yOffset) {
        Toast toast = Toast.makeText(context, message, duration);
        // The offset is truncated toward zero, so 12.9 gives 12 pixels.
        toast.setGravity(gravity, 0, (int) yOffset);
        toast.show();
    }

    public static int getStatusBarHeight(Activity activity) {
        // Looks up the system's dimension by name and returns 0 when the platform has none.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static int getActionBarHeight(Activity activity) {
        TypedValue typedValue = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            // The attribute is a complex dimension and is converted with the display's metrics;
            // for example, 56dp at density 2 gives 112 px.
            return TypedValue.complexToDimensionPixelSize(typedValue.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            // The fully qualified class name must match exactly.
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * POSTs the body and returns the response text, or null when the request fails.
     */
    public String OKHTTP_PostConnection(String url, RequestBody requestBody) {
        Request request = new Request.Builder().url(url).post(requestBody).build();
        try (Response response = client.newCall(request).execute()) {
            // The body text is returned whatever the HTTP status, so an error page also comes back
            // as text; try-with-resources closes the response.
            return response.body() != null ? response.body().string() : null;
        } catch (Exception e) {
            // Any failure, a timeout included, is printed and turned into null.
            e.printStackTrace();
            return null;
        }
    }
}
