/*
 * Loads a points list from the server and shows it as rows in a LinearLayout. onCreate reads the
 * shared preferences, onCreateView finds the container, and onActivityCreated starts an AsyncTask.
 * The task posts the stored auth token, parses the JSON reply with Gson into a PointsListModel
 * and, back on the UI thread, either fills the container or shows an alert. A progress dialog
 * covers each load: dismissing it by hand cancels the task through onDismiss, while the
 * SystemDismiss flag stops the task's own dismissal from doing so. The asyncTask_PointsList field
 * marks a load in flight and blocks a second load until it is cleared.
 */
package com.melretia.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.bugfender.MyBugfender;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.melretia.activity.R;
import com.melretia.model.EarningsPointsModel;
import com.melretia.model.PointsListModel;
import com.melretia.utility.CommonUtils;
import com.melretia.utility.LogoutUtils;
import com.melretia.utility.MyAlertDialog;
import com.melretia.utility.NewFontUtils;
import com.melretia.viewgenerator.EarningsPointsRowView;
import com.melretia.webservice.PointsList;
import com.melretia.webservice.WebConfig;
import com.google.gson.Gson;

import java.util.List;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Implements OnDismissListener so that every dismissal of the progress dialog is routed to
 * onDismiss, which decides whether to cancel the load.
 */
public class FragmentEarningsPoints extends Fragment implements DialogInterface.OnDismissListener
{
    /**
     * Log tag
     */
    private final static String TAG = FragmentEarningsPoints.class.getName();
    /**
     * Refer SHARED PREFERENCES
     */
    private SharedPreferences mSharedPreferences_Private = null;
    /**
     * Target for the row views; it stays null until onCreateView runs, which
     * setEarningsPointsListing checks for.
     */
    private LinearLayout llay_earningspoints_container = null;
    /**
     * Activity cached from onAttach or filled lazily by getFragmentActivity; it is not cleared on
     * detach.
     */
    private Activity activity = null;

    /**
     * Non-null while a load is in flight, which makes StartPointsList skip a second start; it is
     * cleared by onPostExecute or StopPointsList.
     */
    private AsyncTask_PointsList asyncTask_PointsList = null;
    /**
     * Set true just before onPostExecute dismisses the dialog, so onDismiss leaves the task alone;
     * reset to false in onPreExecute, so any other dismissal during a load cancels it.
     */
    private boolean SystemDismiss = false;

    public FragmentEarningsPoints()
    {

    }

    /**
     * Arguments are set only for a non-null bundle; with null the fragment has no arguments.
     */
    public static FragmentEarningsPoints newInstance(Bundle bundle)
    {
        FragmentEarningsPoints fragment = new FragmentEarningsPoints();

        if (bundle != null)
            fragment.setArguments(bundle);

        return (fragment);
    }

    /**
     * Loads the preferences that the task later reads for the auth token and the prefix index, so
     * this must run before any load starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyBugfender.Log.d(TAG, "onCreate " + this.getClass().getSimpleName());

	 /*VERY IMPORTANT TO INITIALIZE THE SHARED PREFERENCES
	  *
	  * INITIALIZE THE PREFERENCES*/
        mSharedPreferences_Private = getFragmentActivity().getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        MyBugfender.Log.d(TAG, "onCreateView " + this.getClass().getSimpleName());

        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_earningspoints, container, false);

        // Kept in a field so the rows can be added after the background load finishes.
        llay_earningspoints_container = (LinearLayout) view.findViewById(R.id.llay_earningspoints_container);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        MyBugfender.Log.d(TAG, "onActivityCreated " + this.getClass().getSimpleName());


        // Starting here means onCreateView has already run, so the container exists by the time
        // results arrive.
        if (getFragmentActivity() != null) {
            StartPointsList();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MyBugfender.Log.d(TAG, "onViewCreated " + this.getClass().getSimpleName());

    }

    public Activity getFragmentActivity() {
        // Returns the cached activity, or fetches getActivity() once and keeps it for later calls.
        return activity == null ? activity = getActivity() : activity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Caching the activity lets getFragmentActivity work in onCreate and inside the task.
        this.activity = activity;

        MyBugfender.Log.d(TAG, "onAttach " + this.getClass().getSimpleName());
    }

    /**
     * This and the other lifecycle callbacks apart from onCreate, onCreateView, onActivityCreated,
     * onAttach and onDestroy only log their name.
     */
    @Override
    public void onResume() {
        super.onResume();

        MyBugfender.Log.d(TAG, "onResume " + this.getClass().getSimpleName());

    }

    @Override
    public void onPause() {
        super.onPause();
        MyBugfender.Log.d(TAG, "onPause " + this.getClass().getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();

        MyBugfender.Log.d(TAG, "onStart " + this.getClass().getSimpleName());

    }

    @Override
    public void onStop() {
        super.onStop();

        MyBugfender.Log.d(TAG, "onStop " + this.getClass().getSimpleName());

    }

    @Override
    public void onDetach() {
        super.onDetach();

        MyBugfender.Log.d(TAG, "onDetach " + this.getClass().getSimpleName());

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        MyBugfender.Log.d(TAG, "onViewStateRestored " + this.getClass().getSimpleName());

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        MyBugfender.Log.d(TAG, "onSaveInstanceState " + this.getClass().getSimpleName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        MyBugfender.Log.d(TAG, "onDestroyView " + this.getClass().getSimpleName());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MyBugfender.Log.d(TAG, "onDestroy " + this.getClass().getSimpleName());

        // Cancels a running load so its result is never delivered to this destroyed fragment. Its
        // dialog goes with the screen; dismissing it cancels the load through onDismiss.
        if (asyncTask_PointsList != null && asyncTask_PointsList.progressDialog != null)
            asyncTask_PointsList.progressDialog.dismiss();
        // If the dismissal above already stopped the task, the field is null by now and the guard
        // in StopPointsList skips a second cancel.
        StopPointsList();

    }

    /**
     * This method is used to start loading the points list
     */
    private synchronized void StartPointsList() {

        // The network check runs only when no task exists, because && short-circuits; CheckNetwork
        // gets the activity and a null second argument.
        if (asyncTask_PointsList == null && CommonUtils.CheckNetwork(getFragmentActivity(), null)) {
            asyncTask_PointsList = new AsyncTask_PointsList();

            // From Honeycomb on, the thread pool executor lets this task run alongside other
            // AsyncTasks instead of queueing behind them; older versions use plain execute.
            // doInBackground does not read the "PointsList" argument.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                asyncTask_PointsList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "PointsList");
            } else {
                asyncTask_PointsList.execute("PointsList");
            }
        } else if (asyncTask_PointsList == null) {
            // Reached only when no task is running and CheckNetwork returned false.
            CommonUtils.CheckNetworkNoMessage(getFragmentActivity());
        }
    }

    private synchronized void StopPointsList() {
        // cancel(true) interrupts the background thread; a cancelled AsyncTask calls onCancelled
        // instead of onPostExecute, so the field must be cleared here or StartPointsList would
        // never run again.
        if (asyncTask_PointsList != null && !asyncTask_PointsList.isCancelled()) {
            asyncTask_PointsList.cancel(true);
            asyncTask_PointsList = null;
        }
    }


    /**
     * This method is used to display the progress dialog
     *
     * @return Progress Dialog
     */
    private ProgressDialog getProgressDialog() {
        // Display the loading message
        ProgressDialog progressDialog = new ProgressDialog(getFragmentActivity());
        // The loading text is set as a spannable in the roboto_regular font.
        progressDialog.setMessage(NewFontUtils.getSpannableFont(getFragmentActivity(), getString(R.string.webservice_loading),
                "roboto_regular.ttf"));
        progressDialog.setIndeterminate(true);
        // Back can dismiss the dialog, which cancels the load through onDismiss, but a touch
        // outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        // The window feature has to be requested before show, which comes below.
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Routes every dismissal of this dialog to onDismiss on this fragment.
        progressDialog.setOnDismissListener(this);
        // The dialog is shown at once and returned, so the task can dismiss it when the load ends.
        progressDialog.show();

        return progressDialog;
    }

    /*
    * (non-Javadoc)
    *
    * @see DialogInterface.OnDismissListener#onDismiss(DialogInterface)*/
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // A back press or the dismissal in onDestroy arrives with SystemDismiss false and cancels
        // the load; the dismissal in onPostExecute sets it true first and is ignored.
        if (!SystemDismiss) {
            MyBugfender.Log.d(TAG, "onDismiss StopPointsList");
            StopPointsList();
        }
    }

    private void setEarningsPointsListing(List<EarningsPointsModel> earningsPointsList) {
        // Null before onCreateView, in which case nothing is drawn.
        if (llay_earningspoints_container != null) {

            // Old rows are removed first, so a reload does not duplicate them; a null or empty
            // list leaves the container empty.
            llay_earningspoints_container.removeAllViews();

            if (earningsPointsList != null && earningsPointsList.size() > 0) {
                // create the row view generator

                EarningsPointsRowView earningsPointsRowView = new EarningsPointsRowView(getFragmentActivity(), this);
                // A single inflater is obtained once and reused for every row.
                LayoutInflater layoutInflater = getLayoutInflater(new Bundle());
                /** Form the individual rows and submit to the parent LinearLayout container. */
                for (int i = 0; i < earningsPointsList.size(); i++) {
                    // One row per record, added in list order; records for which getView returns
                    // null are skipped.
                    View v = earningsPointsRowView.getView(layoutInflater, null,
                            llay_earningspoints_container, earningsPointsList.get(i));
                    if (v != null)
                        llay_earningspoints_container.addView(v);
                }
            }
        }
    }

    /**
     * This asynchronous task loads the points list.
     */
    private class AsyncTask_PointsList extends AsyncTask<String, String, Object> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute; onDestroy also reaches it to
         * dismiss it.
         */
        private ProgressDialog progressDialog = null;
        /**
         * Built on the UI thread in onPreExecute and sent from doInBackground.
         */
        private RequestBody formBody = null;
        /**
         * Holds the reply after its JSONObject round trip, ready for Gson.
         */
        private String jsonResponse = null;

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Resets the flag left by an earlier load, so a dismissal during this load counts as a
            // cancel.
            SystemDismiss = false;

            // Runs on the UI thread, so the dialog is visible before the background work starts.
            progressDialog = getProgressDialog();

            FormBody.Builder builder = new FormBody.Builder();
            // The token comes from preferences and is an empty string if it has not been stored.
            builder.add("AuthToken", mSharedPreferences_Private.getString("sp_authtoken", ""));
            formBody = builder.build();
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Object doInBackground(String... params) {
            PointsListModel pointsListModel = null;
            CommonUtils commonUtils = new CommonUtils();

            // Runs off the UI thread: the URL is built from the stored prefix index (0 if unset)
            // and the path points/list, and the form is posted.
            String response = commonUtils.OKHTTP_PostConnection(PointsList.getURIV1(mSharedPreferences_Private.getInt("sp_prefix_index", 0), "points/list"), formBody);

        	/* Parse the response */
            if (!TextUtils.isEmpty(response) && !getFragmentActivity().isFinishing())
            {
                try
                {
                    // A no-permission reply becomes a failed model with the message "Token not
                    // valid", which onPostExecute hands to LogoutUtils.isTokenInvaild.
                    if (WebConfig.NoPermission(response)) {
                        pointsListModel = new PointsListModel();
                        pointsListModel.setSuccess(false);
                        pointsListModel.setMessage("Token not valid");
                        return pointsListModel;
                    }
                    else
                    {
                        // Convert the formatted JSONString to a JSONObject
                        final JSONObject jsonObject = new JSONObject(response);
                        // Parsing into a JSONObject first means a reply that is not a JSON object
                        // throws, is caught below and ends as null.
                        jsonResponse = jsonObject.toString();

	                        /* GSON */
                        final Gson gson = new Gson();
                        // Gson maps the JSON fields onto PointsListModel, including the success
                        // flag, the message and the records.
                        pointsListModel = gson.fromJson(jsonResponse, PointsListModel.class);

                        return pointsListModel;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // Null covers an empty reply, a finishing activity and a parse failure; onPostExecute
            // shows the server-down alert for all three.
            return null;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);

            try {

                // SystemDismiss is set before dismiss, so the onDismiss call this triggers does
                // not cancel or clear the finished task.
                if (progressDialog != null) {
                    SystemDismiss = true;
                    progressDialog.dismiss();
                }

                // When the activity is finishing, no rows or alerts are shown, but the field below
                // is still cleared.
                if (!getFragmentActivity().isFinishing()) {
                    if (object != null) {
                        if (object instanceof PointsListModel) {
                            final PointsListModel pointsListModel = (PointsListModel) object;

                            /** Value is true then it indicates data fetch successfully */
                            if (pointsListModel.getSuccess()) {
                                // On success the returned records replace any rows already in the
                                // container.
                                setEarningsPointsListing(pointsListModel.getRecords());

                                MyBugfender.Log.d(TAG, "PointsList Parsing Successfully.");
                            } else if (!LogoutUtils.isTokenInvaild(getFragmentActivity(), pointsListModel.getMessage())) {
			                /* ALERT MESSAGE*/
                                final MyAlertDialog alertDialog = new MyAlertDialog(getFragmentActivity());
                                // The server message is shown only when LogoutUtils.isTokenInvaild
                                // returns false for it.
                                alertDialog.setMyAlertDialog(0, null, "" + pointsListModel.getMessage(), true, getString(R.string.alert_OK),
                                        false, null, false, null, null);
                                alertDialog.show();
                            }
                        }
                    } else {

                        // A null result, meaning no usable reply, is logged and reported with the
                        // server-down alert and the network icon.
                        MyBugfender.Log.d(TAG, getString(R.string.server_down_message));

			            /* ALERT MESSAGE*/
                        final MyAlertDialog alertDialog = new MyAlertDialog(getFragmentActivity());
                        alertDialog.setMyAlertDialog(R.drawable.ic_network, getString(R.string.server_down_title), getString(R.string.server_down_message), true, getString(R.string.alert_OK),
                                false, null, false, null, null);
                        alertDialog.show();
                    }
                }
            } catch (Exception e) {
                // Exceptions from the UI work are printed and swallowed, so the line below still
                // runs.
                e.printStackTrace();
            }

            // Clearing the field lets a later StartPointsList begin a new load.
            asyncTask_PointsList = null;

        }
    }


}
