/*
 * Shows stores near the device in a list tab and a map tab, loading them page by page from a
 * location search web service. Once location permission is granted, a location helper is created,
 * and the first available location fix starts page 1; loadMore asks for later pages. One AsyncTask
 * at a time posts the auth token, coordinates, optional search filter and page number. It merges
 * the pages into one shared list model, computes each store's distance and hands the whole list to
 * both fragments. The asyncTask_LocationList field serves as the single-request lock: it is set
 * when a search starts and cleared when it finishes or is cancelled.
 */
package com.melretia.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.bugfender.MyBugfender;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.melretia.fragment.FragmentNearestStoreList;
import com.melretia.fragment.FragmentNearestStoreMap;
import com.melretia.model.LocationListModel;
import com.melretia.model.LocationModel;
import com.melretia.utility.CommonUtils;
import com.melretia.utility.GetLocationUtils;
import com.melretia.utility.LogoutUtils;
import com.melretia.utility.MyAlertDialog;
import com.melretia.utility.NewFontUtils;
import com.melretia.utility.OpenActivity;
import com.melretia.webservice.LocationSearch;
import com.melretia.webservice.WebConfig;
import com.google.gson.Gson;
import com.insigmainc.permissionutil.CPCallback;
import com.insigmainc.permissionutil.CheckPermission;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Acts as its own click handler, location listener and permission callback, so the permission
 * result, location fixes and the back arrow all route into this activity.
 */
public class NearestStoreActivity extends AppCompatActivity implements View.OnClickListener, GetLocationUtils.LocationListenerUtils, CPCallback {


    private static final String TAG = NearestStoreActivity.class.getName();

    /**
     * Private preferences holding the auth token, the service prefix index and the last raw
     * location list response.
     */
    private SharedPreferences mSharedPreferences_Private = null;

    private TabLayout tabLayout = null;
    private ViewPager viewPager = null;

    private FragmentNearestStoreList fragmentNearestStoreList = null;
    private FragmentNearestStoreMap fragmentNearestStoreMap = null;

    private GetLocationUtils getLocationUtils = null;
    /**
     * True while the first page still waits for a usable location; onLocationChanged clears it so
     * only one fix triggers the initial load.
     */
    private boolean isReload = false;

    private CheckPermission checkPermission = null;

    /**
     * Accumulated stores across all loaded pages; page 1 replaces it and later pages append to its
     * list.
     */
    private LocationListModel globalLocationListModel = null;
    /**
     * Last page number that loaded successfully; loadMore passes it on, and the task adds one, so
     * the next request asks for the following page.
     */
    private int globalPageNo = 0;
    /**
     * Search text sent with the next request; an empty value sends no filter field at all.
     */
    private String searchedText = "";

    /**
     * Non-null only while a search runs; StartLocationList and loadMore return early while it is
     * set.
     */
    private AsyncTask_LocationList asyncTask_LocationList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_neareststore);

        mSharedPreferences_Private = getSharedPreferences("CocoColaSharedpreferences", 0);

        // Starts the permission check; isGranted is called back when the permissions are in place,
        // and only then does the location helper exist.
        checkPermission = new CheckPermission(this,null,this);
        checkPermission.IsPermissionsGranted();

        // Both fragments are created here, before the pager is built, because setupViewPager
        // registers these same instances and the search task later pushes results into them.
        fragmentNearestStoreList = FragmentNearestStoreList.newInstance(null);
        fragmentNearestStoreMap = FragmentNearestStoreMap.newInstance(null);

        ImageView img_back_arrow = findViewById(R.id.img_back_arrow);
        img_back_arrow.setOnClickListener(this);

        TextView txt_nearest_store_title = findViewById(R.id.txt_nearest_store_title);

        viewPager = findViewById(R.id.viewpager);
        // A limit of 2 keeps both tabs' fragments alive, so the list and the map each receive
        // results even when not visible.
        viewPager.setOffscreenPageLimit(2);
        setupViewPager(viewPager);

        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        // Must run after setupWithViewPager, because setupTabIcons reads tabs 0 and 1, which exist
        // only once the pager's two fragments are attached.
        setupTabIcons();

        if(tabLayout != null && tabLayout.getTabCount() > 1){
            // Opens on the map tab, index 1 in the order the fragments were added.
            tabLayout.getTabAt(1).select();
        }

        // The location helper is usually still null here because permission is granted
        // asynchronously; then isReload stays true and the first fix in onLocationChanged starts
        // page 1. If the helper already has a location, the load starts at once.
        isReload = true;
        if(getLocationUtils != null && getLocationUtils.isLocationAvailable()) {
            isReload = false;
            // Page 0 becomes page 1 in the request, since onPreExecute adds one before sending.
            StartLocationList(0);
        }
    }

    @Override
    public void isGranted() {
        // Creating the helper only after permission is granted is why every other use of
        // getLocationUtils checks it for null first.
        getLocationUtils = new GetLocationUtils(this, null, true, true,true);
        getLocationUtils.setLocationListenerUtils(this);
        getLocationUtils.onCreate();
    }

    @Override
    public void onStopApp() {
        // The permission callback's stop signal sends the user to the login screen instead of
        // leaving the screen without location access.
        OpenActivity.goToLogin(this,true);
    }

    /**
     * Replaces the default tab views with an icon-plus-text layout; the tab indexes match the add
     * order in setupViewPager (0 list, 1 map).
     */
    private void setupTabIcons() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View tabOne = inflater.inflate(R.layout.tab_custom_nearest_store,null);
        TextView tab_title_text = tabOne.findViewById(R.id.tab);
        tab_title_text.setText(getString(R.string.nearest_store_tab_list));
        tab_title_text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_listtab,0,0,0);
        tabLayout.getTabAt(0).setCustomView(tabOne);

        View tabTwo = inflater.inflate(R.layout.tab_custom_nearest_store,null);
        TextView tab_title_text2 = tabTwo.findViewById(R.id.tab);
        tab_title_text2.setText(getString(R.string.nearest_store_tab_map));
        tab_title_text2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_maptab,0,0,0);
        tabLayout.getTabAt(1).setCustomView(tabTwo);

    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // The add order fixes each fragment's tab position, and setupTabIcons and the initial
        // selection rely on that order.
        adapter.addFragment(fragmentNearestStoreList, getString(R.string.nearest_store_tab_list));
        adapter.addFragment(fragmentNearestStoreMap, getString(R.string.nearest_store_tab_map));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The isReload check makes repeated location updates start the first page only once; later
        // pages come only through loadMore.
        if (getLocationUtils != null && getLocationUtils.isLocationAvailable() && isReload == true) {
            isReload = false;
            StartLocationList(0);
        }
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onClick(View v) {
        // Hides the keyboard for any click, before the view id is checked.
        CommonUtils.hideSoftKeyboard(v);

        switch (v.getId()) {
            case R.id.img_back_arrow:
                finish();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the permission result to both helpers, so whichever one asked for it can
        // continue its own flow.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        MyBugfender.Log.d(TAG, getClass().getSimpleName() + " onRequestPermissionsResult"
                + " requestCode = " + requestCode
                + " permissions[] = " + permissions
                + " grantResults[] = " + grantResults
        );

        if(getLocationUtils != null){
            getLocationUtils.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }

        if(checkPermission != null){
            checkPermission.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        MyBugfender.Log.d(TAG, getClass().getSimpleName() + " onActivityResult"
                + " requestCode = " + requestCode
                + " resultCode = " + resultCode
        );

        // The location helper may have launched a settings screen, so its result is routed back
        // here as well as to the permission checker.
        if(getLocationUtils != null){
            getLocationUtils.onActivityResult(requestCode,resultCode,data);
        }

        if(checkPermission != null){
            checkPermission.onActivityResult(requestCode,resultCode,data);
        }

    }

    /**
     * Keeps fragments and titles in two parallel lists that stay index-aligned because addFragment
     * always appends to both together.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }


    /**
     * Loads the next page only when no search is running, the network is up and at least one page
     * has already produced entries. Network failure here shows no message.
     */
    public synchronized void loadMore(){
        if(asyncTask_LocationList != null || CommonUtils.CheckNetworkNoMessage(this) == false || globalLocationListModel == null || globalLocationListModel.getLocations() == null || globalLocationListModel.getLocations().size() <=0 ){
            return;
        }

        // Walks back from the end and stops at the first non-null LocationModel, so a single
        // next-page request starts whenever the list holds any real entry. Null entries fail
        // instanceof and are skipped.
        for(int locationCnt = globalLocationListModel.getLocations().size()-1 ; locationCnt >= 0 ; locationCnt--) {
            Object obj = globalLocationListModel.getLocations().get(locationCnt);

            if ((obj instanceof LocationModel)) {
                LocationModel locationModel = (LocationModel) obj;
                if (locationModel != null) {
                    // Example: after page 2 loaded, globalPageNo is 2, so this starts the task
                    // with 2 and it requests page 3.
                    StartLocationList(globalPageNo);
                }
                break;
            }
        }

    }

    /**
     * Page is the number of the last loaded page, not the page to fetch; the task increments it.
     * The early return drops the call silently while another search runs.
     */
    public synchronized void StartLocationList(int Page){

        if(asyncTask_LocationList != null){
            return;
        }

        if (CommonUtils.CheckNetwork(this, null)) {
            asyncTask_LocationList = new AsyncTask_LocationList(Page);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // From HONEYCOMB on, the thread pool executor lets this task run without waiting
                // behind other AsyncTasks queued on the serial executor.
                asyncTask_LocationList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "LocationList");
            } else {
                asyncTask_LocationList.execute("LocationList");
            }
        }else {
            // With no network, the task is never created, so the lock stays null and a later call
            // may try again.
            CommonUtils.CheckNetworkNoMessage(this);
        }

    }

    /**
     * Cancelling and clearing the field releases the single-request lock, so a new
     * StartLocationList can run. A cancelled AsyncTask does not call onPostExecute, so its results
     * are never applied.
     */
    private synchronized void StopLocationList(){

        if (asyncTask_LocationList != null && asyncTask_LocationList.isCancelled() == false) {
            asyncTask_LocationList.cancel(true);
            asyncTask_LocationList = null;
        }

    }

    /**
     * One instance serves one page request: onPreExecute builds the form and shows the dialog,
     * doInBackground fetches and merges into the shared model, and onPostExecute updates the UI
     * and releases the lock.
     */
    private class AsyncTask_LocationList extends AsyncTask<String,String,Object> {

        private ProgressDialog progressDialog = null;
        private RequestBody formBody = null;
        private String jsonResponse = null;
        /**
         * Set in doInBackground when the shared list has changed and the fragments need the full
         * list again.
         */
        private boolean RefreshData = false;

        /**
         * Search field selector read from the list fragment; values 1 to 5 pick the form field,
         * and any other value sends the text in no field.
         */
        private int Filter = 0;
        private int PageNo = 0;

        public AsyncTask_LocationList(int Page){
            this.PageNo = Page;
        }

        /**
         * Tells the dismiss listener who closed the dialog: false means the user did, which
         * cancels the search; true means onPostExecute did.
         */
        private AtomicBoolean systemDismissAtomicBoolean = new AtomicBoolean(false);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset before the dialog is shown, so a user dismissal from now on is treated as a
            // cancel.
            systemDismissAtomicBoolean.getAndSet(false);

            progressDialog = getProgressDialog();

            FormBody.Builder builder = new FormBody.Builder()
                    .add("AuthToken", mSharedPreferences_Private.getString("sp_authtoken", ""));

            // Coordinates are sent only when a fix is available; without them the request carries
            // only the token, the filter and the page.
            if (getLocationUtils != null && getLocationUtils.isLocationAvailable()) {
                builder.add("Latitude", "" + getLocationUtils.getLatitudeText())
                        .add("Longitude", "" + getLocationUtils.getLongitudeText());
            }

            if(TextUtils.isEmpty(getSearchedText()) == false){
                if(fragmentNearestStoreList != null){
                    Filter = fragmentNearestStoreList.getSearchFilter();
                }

                if(Filter == 1){
                    builder.add("LocationName", "" + getSearchedText());
                }else if(Filter == 2){
                    builder.add("OutletCode", "" + getSearchedText());
                }else if(Filter == 3){
                    builder.add("Address", "" + getSearchedText());
                }else if(Filter == 4){
                    builder.add("PostalCode", "" + getSearchedText());
                }else if(Filter == 5){
                    builder.add("SalesRep", "" + getSearchedText());
                }
            }

            // Turns the last loaded page into the page to fetch: 0 becomes 1, and 2 becomes 3.
            PageNo = PageNo + 1;
            builder.add("PageNo", "" + PageNo);

            formBody = builder.build();

            // A first-page request starts a fresh model, so a new search does not merge with
            // earlier results even before the response arrives.
            if(PageNo <= 1){
                globalLocationListModel = new LocationListModel();
            }

        }

        private ProgressDialog getProgressDialog(){
            ProgressDialog p = new ProgressDialog(NearestStoreActivity.this);
            p.setMessage(NewFontUtils.getSpannableFont(getApplicationContext(),getString(R.string.webservice_loading),"roboto_regular.ttf"));
            p.setIndeterminate(true);
            // Cancelable means back dismisses the dialog, and the dismiss listener then cancels
            // the search; touching outside does not.
            p.setCancelable(true);
            p.setCanceledOnTouchOutside(false);
            p.requestWindowFeature(Window.FEATURE_NO_TITLE);
            p.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    MyBugfender.Log.d(TAG, "onDismiss" + " StopLocationList"
                            + " isSystemDismiss : " + systemDismissAtomicBoolean.get()
                    );
                    // Only a user dismissal cancels the running request
                    if(!systemDismissAtomicBoolean.get()) {
                        StopLocationList();
                    }
                }
            });
            p.show();
            return  p;
        }

        @Override
        protected Object doInBackground(String... params) {

            // Posts to the location/search endpoint, with the base chosen by the stored prefix
            // index (0 if unset).
            String response = new CommonUtils().OKHTTP_PostConnection(LocationSearch.getURIV1(mSharedPreferences_Private.getInt("sp_prefix_index", 0), "location/search"), formBody);
            // An empty response or a finishing activity returns null, which onPostExecute reports
            // as server down unless the activity is finishing.
            if (TextUtils.isEmpty(response) == false && isFinishing() == false) {
                try {
                    // A no-permission response becomes a failed model with a fixed message.
                    // onPostExecute passes that message to LogoutUtils.isTokenInvaild, which
                    // decides between logging out and showing an alert.
                    if (WebConfig.NoPermission(response)) {
                        LocationListModel model = new LocationListModel();
                        model.setSuccess(false);
                        model.setMessage("Token not valid");
                        return model;
                    } else {
                        // Parsing through JSONObject first makes malformed JSON throw here; the
                        // catch then returns null, which shows the server-down alert.
                        JSONObject jsonObject = new JSONObject(response);
                        jsonResponse = jsonObject.toString();
                        Gson gson = new Gson();
                        Object obj = gson.fromJson(jsonResponse, LocationListModel.class);
                        if (obj != null && (obj instanceof LocationListModel)) {
                            LocationListModel locationListModel = (LocationListModel) obj;
                            if(locationListModel != null && locationListModel.getLocations() != null) {
                                List<LocationModel> locationModels = new ArrayList<LocationModel>();
                                locationModels = locationListModel.getLocations();
                                if(locationModels != null) {
                                    // Page 1 replaces the shared model with the parsed one, even
                                    // when it is empty, so the list and map are cleared for a
                                    // search that finds nothing.
                                    if (PageNo <= 1) {
                                        RefreshData = true;
                                        globalLocationListModel = locationListModel;
                                        if (locationModels != null && locationModels.size() > 0) {
                                            if (fragmentNearestStoreList != null) {
                                                fragmentNearestStoreList.setLoadMoreVisible(true);
                                            }
                                        } else {
                                            if (fragmentNearestStoreList != null) {
                                                fragmentNearestStoreList.setLoadMoreVisible(false);
                                            }
                                        }
                                    } else {
                                        // A later page changes the shared list only when it has
                                        // entries, appended after the existing ones; an empty page
                                        // only hides load more.
                                        if (locationModels != null && locationModels.size() > 0) {
                                            RefreshData = true;
                                            if (fragmentNearestStoreList != null) {
                                                fragmentNearestStoreList.setLoadMoreVisible(true);
                                            }
                                            if(globalLocationListModel != null && globalLocationListModel.getLocations() != null) {
                                                globalLocationListModel.getLocations().addAll(globalLocationListModel.getLocations().size(), locationModels);
                                            }
                                        } else {
                                            if (fragmentNearestStoreList != null) {
                                                fragmentNearestStoreList.setLoadMoreVisible(false);
                                            }
                                        }
                                    }
                                }else{
                                    if (fragmentNearestStoreList != null) {
                                        fragmentNearestStoreList.setLoadMoreVisible(false);
                                    }
                                }
                            }else{
                                if (fragmentNearestStoreList != null) {
                                    fragmentNearestStoreList.setLoadMoreVisible(false);
                                }
                            }
                            // The current page's model is returned, not the accumulated one, so
                            // the success flag, message and empty-result check in onPostExecute
                            // refer to this page alone.
                            return locationListModel;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            try {
                if(this.progressDialog != null){
                    // Setting the flag before dismiss() keeps the dismiss listener from cancelling
                    // a task that has already finished.
                    systemDismissAtomicBoolean.getAndSet(true);
                    MyBugfender.Log.d(TAG, "onPostExecute"
                            + " isSystemDismiss : " + systemDismissAtomicBoolean.get()
                    );

                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // The flag is true only if this call dismissed the dialog, so results are applied
                // only after that and while the activity is not finishing.
                if (isFinishing() == false && systemDismissAtomicBoolean.get()) {
                    if (result != null) {
                        if (result instanceof LocationListModel) {
                            LocationListModel locationListModel = (LocationListModel) result;
                            if (locationListModel.getSuccess()) {

                                // Recording the page only on success means a failed page is
                                // requested again by the next loadMore.
                                globalPageNo = PageNo;

                                if(fragmentNearestStoreList != null && fragmentNearestStoreMap != null && RefreshData == true && globalLocationListModel != null && globalLocationListModel.getLocations() != null) {

                                    // Distances are recomputed for every accumulated entry, not
                                    // just the new page, using the current location. Example: 1534
                                    // meters gives 1.534 km, formatted as "1.53Km". Without a
                                    // helper or on an error the entry shows "0.0Km".
                                    for (int locationCnt = 0; locationCnt < globalLocationListModel.getLocations().size() ; locationCnt++) {
                                        LocationModel locationModel = globalLocationListModel.getLocations().get(locationCnt);
                                        String Distance = "0.0";
                                        try {
                                            if(getLocationUtils != null) {
                                                locationModel.setDistanceMeters(GetLocationUtils.getDistanceInMeters(getLocationUtils.getLatitude(), getLocationUtils.getLongitude(), locationModel.getLatitude(), locationModel.getLongitude()));
                                                Distance = new DecimalFormat("##.##").format((float) locationModel.getDistanceMeters() / 1000);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        locationModel.setDistance(Distance + "Km");
                                    }

                                    // Both fragments get the whole accumulated list each time, not
                                    // only the new page.
                                    fragmentNearestStoreMap.showMarker(globalLocationListModel.getLocations());
                                    fragmentNearestStoreList.ShowLocationList(globalLocationListModel.getLocations());
                                }

                                SharedPreferences.Editor editor = mSharedPreferences_Private.edit();
                                if (TextUtils.isEmpty(jsonResponse) == false) {
                                    // Only the latest page's raw JSON is stored, replacing any
                                    // earlier page's response.
                                    editor.putString("sp_locationlist_response", jsonResponse);
                                }
                                editor.commit();

                                // Checks the page just fetched, so an empty later page shows the
                                // no-location alert as well as an empty first search.
                                if (locationListModel != null && locationListModel.getLocations() != null && locationListModel.getLocations().size() == 0) {
                                    MyAlertDialog myAlertDialog = new MyAlertDialog(NearestStoreActivity.this);
                                    myAlertDialog.setMyAlertDialog(0, null, getString(R.string.nearest_store_list_nolocation), true, getString(R.string.alert_OK), false, null, false, null, null);
                                    myAlertDialog.show();
                                }

                                MyBugfender.Log.d(TAG, "LocationList Parsing Successfully.");

                            } else {
                                // If the message marks the token as invalid, the utility handles
                                // it and no alert is shown; any other failure shows the server's
                                // message.
                                if (!LogoutUtils.isTokenInvaild(NearestStoreActivity.this,locationListModel.getMessage())) {
                                    MyAlertDialog myAlertDialog = new MyAlertDialog(NearestStoreActivity.this);
                                    myAlertDialog.setMyAlertDialog(0, null, "" + locationListModel.getMessage(), true, getString(R.string.alert_OK), false, null, false, null, null);
                                    myAlertDialog.show();
                                }
                            }
                        }
                    } else {
                        MyBugfender.Log.d(TAG, getString(R.string.server_down_message));
                        MyAlertDialog myAlertDialog = new MyAlertDialog(NearestStoreActivity.this);
                        myAlertDialog.setMyAlertDialog(R.drawable.ic_network, getString(R.string.server_down_title), getString(R.string.server_down_message), true, getString(R.string.alert_OK), false, null, false, null, null);
                        myAlertDialog.show();
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after every outcome, including exceptions, so the single-request lock is always
            // released once a task completes.
            asyncTask_LocationList = null;
        }

    }

    public String getSearchedText() {
        return searchedText;
    }

    /**
     * Takes effect on the next StartLocationList; a running search keeps the text it was built
     * with.
     */
    public void setSearchedText(String searchedText) {
        this.searchedText = searchedText;
    }

    /**
     * Null until location permission has been granted.
     */
    public GetLocationUtils getLocationUtils(){
       return getLocationUtils;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getLocationUtils != null) {
            // Stops the location helper first, so no location fix triggers a new search while the
            // screen is being destroyed.
            getLocationUtils.onDestroy();
        }
        // Cancels a running search so its result is never applied after destroy. Its dialog goes
        // with the screen; dismissing it cancels the search through its dismiss listener.
        if (asyncTask_LocationList != null && asyncTask_LocationList.progressDialog != null) {
            asyncTask_LocationList.progressDialog.dismiss();
        }
        StopLocationList();
    }

}
