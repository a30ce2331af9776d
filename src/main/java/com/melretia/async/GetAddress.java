/*
 * Looks up a street address for a Location on a background AsyncTask and hands the resulting
 * string to a listener on the main thread. Only one lookup runs per instance at a time.
 * StartGetAddress and StopGetAddress are synchronized and share the task reference, which is
 * cleared on delivery or on cancel so that a new lookup can start.
 */
package com.melretia.async;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;

import com.melretia.utility.CommonUtils;
import com.melretia.utility.GetLocationUtils;

public class GetAddress {
    private Context context = null;
    private LocationAddressListener locationAddressListener = null;
    private AsyncTask_GetAddress asyncTask_GetAddress = null;

    public GetAddress(Context context, LocationAddressListener locationAddressListener) {
        this.context = context;
        this.locationAddressListener = locationAddressListener;
    }

    /**
     * The call is ignored while a task is pending. When idle it starts only if CheckNetwork
     * passes; otherwise CheckNetworkNoMessage is called. The location must be non-null, because
     * doInBackground dereferences it.
     */
    public synchronized void StartGetAddress(Location location) {
        if ((asyncTask_GetAddress == null) && CommonUtils.CheckNetwork(context, null)) {
            asyncTask_GetAddress = new AsyncTask_GetAddress();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The thread pool lets the lookup run alongside other AsyncTasks instead of
                // queuing on the serial default executor.
                asyncTask_GetAddress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
            } else {
                asyncTask_GetAddress.execute(location);
            }
        } else {
            if (asyncTask_GetAddress == null) {
                CommonUtils.CheckNetworkNoMessage(context);
            }
        }
    }

    public synchronized void StopGetAddress() {
        if ((asyncTask_GetAddress != null) && (asyncTask_GetAddress.isCancelled() == false)) {
            // A cancelled task does not reach onPostExecute, so the reference is cleared here to
            // allow a restart.
            asyncTask_GetAddress.cancel(true);
            asyncTask_GetAddress = null;
        }
    }


    private class AsyncTask_GetAddress extends AsyncTask<Location, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Location... params) {
            return GetLocationUtils.getCompleteAddressString(context, params[0].getLatitude(), params[0].getLongitude());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (locationAddressListener != null) {
                locationAddressListener.onGetAddress(result);
            }
            // Clearing the reference after delivery lets the next StartGetAddress begin a new
            // lookup.
            asyncTask_GetAddress = null;
        }
    }

    public interface LocationAddressListener{
        void onGetAddress(String address);
    }
}
