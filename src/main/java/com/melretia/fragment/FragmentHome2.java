package com.melretia.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.bugfender.MyBugfender;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.melretia.activity.FeedbackActivity;
import com.melretia.activity.HomeActivity;
import com.melretia.activity.NearestStoreActivity;
import com.melretia.activity.R;
import com.melretia.async.GetAddress;
import com.melretia.database.model.SceneImageDataModel;
import com.melretia.feedbackscene.OutletAdapter;
import com.melretia.feedbackscene.manager.DownloadAllOutletManager;
import com.melretia.feedbackscene.manager.OutletManager;
import com.melretia.model.LocationModel;
import com.melretia.model.UserLoginModel;
import com.melretia.utility.CommonUtils;
import com.melretia.utility.GetLocationUtils;
import com.melretia.utility.GsonParserUtils;
import com.melretia.utility.MyAlertDialog;
import com.melretia.utility.NewFontUtils;
import com.melretia.utility.OpenActivity;
import com.melretia.utility.TextViewUtils;
import com.melretia.utility.customview.RecyclerFastScroller;
import com.melretia.validator.BlankValidator;
import com.google.zxing.client.android.CaptureActivity;
import com.insigmainc.permissionutil.CPCallback;
import com.insigmainc.permissionutil.CheckPermission;
import com.lelibrary.androidlelibrary.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Acts as the listener for every helper it creates: permission outcomes arrive through CPCallback,
 * location fixes through LocationListenerUtils, resolved addresses through
 * LocationAddressListener, outlet taps through OutletAdapterListener and download completion
 * through OutletManagerListener, so all these callbacks share the fields below.
 */
public class FragmentHome2 extends Fragment implements View.OnClickListener, GetLocationUtils.LocationListenerUtils, GetAddress.LocationAddressListener, CPCallback, OutletAdapter.OutletAdapterListener, DownloadAllOutletManager.OutletManagerListener {

    private static final String TAG = FragmentHome2.class.getName();
    /**
     * Request code for the QR scanner. Feedback screens use FeedbackActivity.REQUEST_FEEDBACK, so
     * the two results can be told apart.
     */
    private static final int SCANNER_REQUEST = 0x0000005;
    /**
     * Private preferences opened in onCreate; storeLastHomeLatitudeLongitude writes the last
     * location fix here and checks for null before writing.
     */
    private SharedPreferences mSharedPreferences_Private = null;
    private BlankValidator blankValidator = null;
    private TextInputLayout til_searchfilter_searchtext = null;
    private UserLoginModel userLoginModel = null;
    /**
     * Null until isGranted runs; loadLoginAndHomeData, onResume, onDestroy and the result
     * forwarders test it, so it also marks that permissions were granted.
     */
    private GetLocationUtils getLocationUtils = null;
    private GetAddress getAddress = null;
    /**
     * Created at most once, on the first loadLoginAndHomeData call that runs with the search panel
     * hidden, and released in onDestroy; its success and failure callbacks both reload the list
     * from the database.
     */
    private DownloadAllOutletManager downloadAllOutletManager = null;
    /**
     * SearchFilter holds the chosen search field as 1 customer, 2 outlet code, 3 address, 4 postal
     * code or 5 sales rep; selectSearchFilter sets it and it is passed to
     * OutletManager.getLocationFromDbBySearch. PreviousSearchFilter is the value that last caused
     * an automatic re-search, so selectSearchFilter searches again only when the choice changes.
     */
    private int SearchFilter = 1, PreviousSearchFilter = 1;
    private CheckPermission checkPermission = null;
    /**
     * Reason attached to the next location fix: onResume marks INIT, a successful QR scan marks
     * NONE, and onLocationChanged repeats the visible search only for REFRESH_CLICK.
     */
    private enum Block {NONE, INIT, REFRESH_CLICK}
    private Block block = Block.NONE;
    /**
     * Status bar height in pixels, read in onActivityCreated and used as the top margin for the
     * search bar and, with the action bar height added, for the filter panel and profile header.
     */
    private int StatusBarHeight = 0;
    /**
     * Cached host activity, filled in onAttach or lazily by getFragmentActivity.
     */
    private Activity activity = null;
    private ImageView img_search, img_qrscanner, img_add_your_photo, img_bronz_level, img_edit, img_refresh;
    private TextView txt_searchfilter_customer, txt_bronz_level;
    private TextView txt_searchfilter_outletcode, txt_user_name;
    private TextView txt_searchfilter_address, txt_coin_count;
    private TextView txt_searchfilter_postalcode, txt_next_level_coins_count;
    private TextView txt_searchfilter_salesrep, txt_you_are_at_location, txt_nearest_outlets;
    private TextView txt_searchfilter_search;
    private TextView txt_searchfilter_cancel;
    private EditText edt_searchfilter_searchtext;
    private LinearLayout llay_search_filter_container, llay_header_container;
    private LinearLayout llay_achievement_level_container, llay_you_are_at;

    private RelativeLayout rlay_header_bg_container, rlay_search_container;
    private FloatingActionButton mAddOutlet;
    private LinearLayout mScrollView;
    private RecyclerView mOutletRecyclerView;
    /**
     * Backing list handed to OutletAdapter when the adapter is created; setOutletList afterwards
     * only clears and refills this same object, so the adapter is notified instead of being
     * rebuilt.
     */
    private List<LocationModel> mLocationList;
    private OutletAdapter mOutletAdapter;
    /**
     * Shows how many captured scene images still have isUploaded equal to 0; refreshed by
     * updateImageCount.
     */
    private TextView mImageCount;
    /**
     * Single progress dialog reused by every load; showProgressDialog only changes its message
     * once it exists, and hideProgressBar dismisses it without discarding it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Set when the user confirms the offline pending-upload alert in onItemClick;
     * handleDataUploadingStart consumes it and only then shows the uploading dialog.
     */
    private boolean mDisplayProgressDialog;

    public FragmentHome2() {
        // Required empty public constructor
    }

    /**
     * Arguments are attached only for a non-null bundle, so getArguments stays null otherwise.
     */
    public static FragmentHome2 newInstance(Bundle bundle) {
        FragmentHome2 fragment = new FragmentHome2();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    /**
     * Prepares the non-view helpers: preferences, the permission checker, the address resolver and
     * the validator. The location helper is not built here but in isGranted, once permissions are
     * confirmed.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyBugfender.Log.d(TAG, "onCreate " + getClass().getSimpleName());
        this.mSharedPreferences_Private = this.getFragmentActivity().getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);
        // The checker is given this fragment as its callback, so the permission outcome comes back
        // through isGranted or onStopApp.
        this.checkPermission = new CheckPermission(getFragmentActivity(), null, this);
        this.checkPermission.IsPermissionsGranted();
        this.getAddress = new GetAddress(getFragmentActivity(), this);
        this.blankValidator = new BlankValidator(this.getFragmentActivity());
    }

    /**
     * Implemented {@link CPCallback}
     */
    @Override
    public void isGranted() {
        // The helper receives this fragment both in the constructor and through
        // setLocationListenerUtils, and its onCreate runs here so that onResume can later ask it
        // for updates.
        this.getLocationUtils = new GetLocationUtils(this.getFragmentActivity(), this, true, false, true);
        this.getLocationUtils.setLocationListenerUtils(this);
        this.getLocationUtils.onCreate();
        // Granted from the permission dialog, after onActivityCreated could not load: load now.
        if (getView() != null) {
            loadLoginAndHomeData();
        }
    }

    @Override
    public void onStopApp() {
        MyBugfender.Log.d(TAG, "onStopApp ");
        OpenActivity.goToLogin(getFragmentActivity(), true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MyBugfender.Log.d(TAG, "onCreateView " + getClass().getSimpleName());
        // Inflated without attaching to the container because the fragment manager adds the
        // returned view itself.
        return inflater.inflate(R.layout.fragment_home2, container, false);
    }

    /**
     * Binds every view and registers listeners: the filter labels, Cancel, search icon, edit icon,
     * achievement row, location row and add button share onClick, while the keyboard action,
     * Search button and QR icon use their own lambdas. Data is loaded later, in onActivityCreated
     * and isGranted.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MyBugfender.Log.d(TAG, "onViewCreated " + getClass().getSimpleName());
        //Header & Search
        this.rlay_header_bg_container = view.findViewById(R.id.rlay_header_bg_container);
        this.rlay_search_container = view.findViewById(R.id.rlay_search_container);
        this.img_search = view.findViewById(R.id.img_search);
        this.img_search.setOnClickListener(this);

        //Search Filter
        llay_search_filter_container = view.findViewById(R.id.llay_search_filter_container);
        txt_searchfilter_customer = view.findViewById(R.id.txt_searchfilter_customer);
        txt_searchfilter_customer.setOnClickListener(this);
        txt_searchfilter_outletcode = view.findViewById(R.id.txt_searchfilter_outletcode);
        txt_searchfilter_outletcode.setOnClickListener(this);
        txt_searchfilter_address = view.findViewById(R.id.txt_searchfilter_address);
        txt_searchfilter_address.setOnClickListener(this);
        txt_searchfilter_postalcode = view.findViewById(R.id.txt_searchfilter_postalcode);
        txt_searchfilter_postalcode.setOnClickListener(this);
        txt_searchfilter_salesrep = view.findViewById(R.id.txt_searchfilter_salesrep);
        txt_searchfilter_salesrep.setOnClickListener(this);
        til_searchfilter_searchtext = view.findViewById(R.id.til_searchfilter_searchtext);
        edt_searchfilter_searchtext = view.findViewById(R.id.edt_searchfilter_searchtext);
        edt_searchfilter_searchtext.setOnEditorActionListener((v, actionId, event) -> {
            // Both the Search and Done keyboard actions run a search; returning true consumes the
            // action even when validation fails.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                //Check Validation
                if (checkValidation()) {
                    searchOutletData(v, SearchFilter, edt_searchfilter_searchtext.getText().toString().trim());
                }
                return true;
            }
            return false;
        });
        edt_searchfilter_searchtext.setOnFocusChangeListener((v, hasFocus) -> {
            //To show soft keyboard at the first time. If first time not show
            //then second time need to hide and show soft keyboard.
            if (hasFocus) {
                edt_searchfilter_searchtext.post(() -> {
                    InputMethodManager inputMethodManager = (InputMethodManager) getFragmentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(edt_searchfilter_searchtext, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        img_qrscanner = view.findViewById(R.id.img_qrscanner);
        img_qrscanner.setOnClickListener(v -> {
            CommonUtils.hideSoftKeyboard(v);
            // The square viewfinder is two thirds of the screen width, for example 1080 pixels
            // wide gives 720 by 720.
            int dimension = (int) (getResources().getDisplayMetrics().widthPixels / 1.5f);
            Intent intent = new Intent(getFragmentActivity(), CaptureActivity.class);
            intent.setAction("eu.michalu.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            intent.putExtra("SCAN_WIDTH", dimension);
            intent.putExtra("SCAN_HEIGHT", dimension);
            intent.putExtra("PROMPT_MESSAGE", "Place a QRCode inside the viewfinder rectangle to scan it.");
            intent.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);
            intent.putExtra("CHARACTER_SET", StandardCharsets.UTF_8.displayName());
            // The scan result comes back to onActivityResult under SCANNER_REQUEST, where only
            // text starting with AB~ is accepted.
            startActivityForResult(intent, SCANNER_REQUEST);
        });
        txt_searchfilter_search = view.findViewById(R.id.txt_searchfilter_search);
        // Same validation and search as the keyboard Search action, using the trimmed text and the
        // current SearchFilter.
        txt_searchfilter_search.setOnClickListener(v -> {
            //Check Validation
            if (checkValidation()) {
                searchOutletData(v, SearchFilter, edt_searchfilter_searchtext.getText().toString().trim());
            }
        });
        txt_searchfilter_cancel = view.findViewById(R.id.txt_searchfilter_cancel);
        txt_searchfilter_cancel.setOnClickListener(this);

        //User Info
        this.llay_header_container = view.findViewById(R.id.llay_header_container);
        this.img_add_your_photo = view.findViewById(R.id.img_add_your_photo);
        this.txt_user_name = view.findViewById(R.id.txt_user_name);
        this.img_edit = view.findViewById(R.id.img_edit);
        this.img_edit.setOnClickListener(this);
        this.llay_achievement_level_container = view.findViewById(R.id.llay_achievement_level_container);
        this.llay_achievement_level_container.setOnClickListener(this);
        this.txt_coin_count = view.findViewById(R.id.txt_coin_count);
        this.img_bronz_level = view.findViewById(R.id.img_bronz_level);
        this.txt_bronz_level = view.findViewById(R.id.txt_bronz_level);
        this.txt_next_level_coins_count = view.findViewById(R.id.txt_next_level_coins_count);
        this.llay_you_are_at = view.findViewById(R.id.llay_you_are_at);
        this.llay_you_are_at.setOnClickListener(this);
        this.txt_you_are_at_location = view.findViewById(R.id.txt_you_are_at_location);
        this.txt_nearest_outlets = view.findViewById(R.id.txt_nearest_outlets);
        // The count label starts at 0 and is updated by setOutletList after each load.
        TextViewUtils.setText(this.txt_nearest_outlets, getString(R.string.home_nearest_outlets, "0"));
        this.img_refresh = view.findViewById(R.id.img_refresh);
        this.img_refresh.setVisibility(View.INVISIBLE);

        mOutletRecyclerView = view.findViewById(R.id.outlets_recyclerview);
        // Vertical list; the fast scroller below is attached to this RecyclerView so it can follow
        // its scroll position.
        mOutletRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mScrollView = view.findViewById(R.id.outlet_linearlayout);
        mImageCount = view.findViewById(R.id.image_count_textview);


        RecyclerFastScroller fastScroller = view.findViewById(R.id.fast_scroll_view);
        fastScroller.attachRecyclerView(mOutletRecyclerView);

        mAddOutlet = view.findViewById(R.id.add_outlet_fab);
        mAddOutlet.setOnClickListener(this);
        // Applied once per view creation; after this the badge list and profile edit entries
        // handled in onClick are hidden.
        hideOrShowViewIfRequired();
    }

    /**
     * Fixes visibility without any condition: the achievement row and edit icon are always hidden
     * and the search icon always shown, whatever the user data.
     */
    private void hideOrShowViewIfRequired() {
        llay_achievement_level_container.setVisibility(View.GONE);
        img_edit.setVisibility(View.GONE);
        img_search.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the adapter on first use with mLocationList; later calls reattach it if the
     * RecyclerView has no adapter, otherwise they only notify it that the shared list changed.
     */
    private void setAdapter() {
        if (mOutletAdapter == null) {
            mOutletAdapter = new OutletAdapter(getActivity(), mLocationList, this);
            mOutletRecyclerView.setAdapter(mOutletAdapter);
        } else {
            if (mOutletRecyclerView.getAdapter() == null) {
                mOutletRecyclerView.setAdapter(mOutletAdapter);
            } else {
                mOutletAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Tapping an outlet normally opens FeedbackActivity for it, but a large backlog of unsent
     * images blocks that and offers to upload first.
     */
    @Override
    public void onItemClick(LocationModel locationModel) {

        // Reads all scene image rows whose isUploaded column equals the string 0, the same query
        // updateImageCount uses for its counter.
        List<SceneImageDataModel> dataModels = new SceneImageDataModel().list(getActivity(), 0, "isUploaded = ?", new String[]{"0"});

        // The limit is 100: with 100 pending rows the prompt appears, with 99 the feedback screen
        // opens. Online, confirming shows the uploading dialog and two seconds later broadcasts
        // start_session; offline, confirming only sets mDisplayProgressDialog.
        if (dataModels != null && dataModels.size() >= 100) {
            if (getActivity() != null && Utils.isNetworkAvailable(getActivity())) {
                com.melretia.utility.Utils.displayAlertDialog(getActivity(), true, getString(R.string.app_name), getString(R.string.need_to_upload_pending_data)
                        , getString(android.R.string.ok), (dialog, which) -> {

                            showProgressDialog(getString(R.string.uploading));

                            // The broadcast goes through LocalBroadcastManager, so only receivers
                            // registered inside this app process see the start_session action; the
                            // null check skips it if the fragment was detached during the delay.
                            new Handler().postDelayed(() -> {

                                if (getActivity() != null) {
                                    Intent feedbackIntent = new Intent("start_session");
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(feedbackIntent);
                                }

                            }, 2000);

                        });
            } else {
                com.melretia.utility.Utils.displayAlertDialog(getActivity(), true, getString(R.string.app_name), getString(R.string.need_to_upload_pending_data_and_start_internet)
                        , getString(android.R.string.ok), (dialog, which) -> {
                            // No upload can start without a network, so the dialog is deferred
                            // until handleDataUploadingStart is called.
                            mDisplayProgressDialog = true;
                        });
            }
        } else {
            // Under the upload limit, a null model opens nothing.
            if (locationModel != null) {
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                // The outlet travels to FeedbackActivity under key_locationmodel, the same key
                // handleAddOutletClick uses.
                intent.putExtra("key_locationmodel", locationModel);
                startActivityForResult(intent, FeedbackActivity.REQUEST_FEEDBACK);
            }
        }
    }

    /**
     * Shows the uploading dialog only if the offline alert was confirmed; the flag is cleared
     * first, so repeated calls show it once.
     */
    public void handleDataUploadingStart(){
        if(mDisplayProgressDialog){
            mDisplayProgressDialog = false;
            showProgressDialog(getString(R.string.uploading));
        }
    }

    /**
     * Dismisses whichever progress dialog is showing, including the uploading one opened by
     * onItemClick or handleDataUploadingStart.
     */
    public void handleDataUploaded() {
        hideProgressBar();
    }

    /**
     * Asks before starting feedback, filling the message with the model's getFeedbackAvailableFrom
     * value; YES goes through onItemClick, so the pending-upload limit still applies, and NO or
     * back does nothing.
     */
    @Override
    public void askForFeedback(LocationModel locationModel) {
        MyAlertDialog myAlertDialog = new MyAlertDialog(getActivity());
        myAlertDialog.setMyAlertDialog(0, getString(R.string.feedback_title),
                String.format(getString(R.string.feedback_alertmessage), locationModel.getFeedbackAvailableFrom()), true, getString(R.string.alert_YES), true, getString(R.string.alert_NO),
                false, null, new MyAlertDialog.OnAlertActivityListener() {
                    @Override
                    public void onPositiveClick(boolean lastActivity, Object object) {
                        onItemClick(locationModel);
                    }

                    @Override
                    public void onBackPressedAlert(boolean lastActivity, Object object) {

                    }

                    @Override
                    public void onNegativeClick(Object object) {

                    }
                });
        myAlertDialog.show();
    }

    /**
     * Public entry that reruns loadLoginAndHomeData, with the same permission and search-panel
     * conditions.
     */
    public void reloadData(){
        loadLoginAndHomeData();
    }

    /**
     * Hides the keyboard first, then searches only for non-empty text; empty text shows a toast
     * and leaves the current list unchanged.
     */
    private void searchOutletData(View parentView, int searchFilter, String strSearchText) {
        /*Hide Soft Keyboard*/
        CommonUtils.hideSoftKeyboard(parentView);
        if (!TextUtils.isEmpty(strSearchText)) {
            loadSearchOutletData(strSearchText, searchFilter);
        } else {
            showToast(getString(R.string.home_you_need_to_enter_searchtext));
        }
    }

    /**
     * The search runs on a background thread with the dialog shown around it, and the result
     * replaces the visible list through setOutletList, where a null result sets the count to 0 and
     * keeps the old rows.
     */
    private void loadSearchOutletData(final String searchedText, final int searchFilter) {
        // executeOnExecutor with the thread pool lets this query run alongside other AsyncTasks
        // instead of waiting in the default serial queue.
        new AsyncTask<Void, Void, List<LocationModel>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog(null);
            }

            @Override
            protected List<LocationModel> doInBackground(Void... voids) {
                List<LocationModel> locationModels = OutletManager.getLocationFromDbBySearch(getActivity(), searchFilter, searchedText);
                return locationModels;
            }

            @Override
            protected void onPostExecute(List<LocationModel> locationModels) {
                super.onPostExecute(locationModels);
                // onPostExecute runs on the main thread, so setOutletList can touch the adapter
                // and labels directly.
                setOutletList(locationModels);
                hideProgressBar();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs once the host activity exists: registers one-shot layout listeners that offset the
     * search bar, filter panel and header by the bar heights, highlights the customer filter, then
     * makes the first load attempt.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MyBugfender.Log.d(TAG, "onActivityCreated " + getClass().getSimpleName());
        if (getFragmentActivity() != null) {
            StatusBarHeight = CommonUtils.getStatusBarHeight(getFragmentActivity());
            rlay_header_bg_container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    rlay_header_bg_container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int HeightBgContainer = rlay_header_bg_container.getHeight();
                }
            });
            rlay_search_container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // Each listener removes itself before changing layout params, because
                    // setLayoutParams and requestLayout start another layout pass that would
                    // otherwise call it again and again.
                    rlay_search_container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    ViewGroup.MarginLayoutParams rlay_search_container_margin = (ViewGroup.MarginLayoutParams) rlay_search_container.getLayoutParams();
                    // Top margin equals the status bar height, for example 63 pixels, so the
                    // search bar sits just under the status bar.
                    rlay_search_container_margin.setMargins(0, StatusBarHeight, 0, 0);
                    rlay_search_container.setLayoutParams(rlay_search_container_margin);
                    rlay_search_container.requestLayout();
                }
            });
            llay_search_filter_container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    llay_search_filter_container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    ViewGroup.MarginLayoutParams llay_search_filter_container_margin = (ViewGroup.MarginLayoutParams) llay_search_filter_container.getLayoutParams();
                    // The filter panel sits below both bars: a 63 pixel status bar and a 147 pixel
                    // action bar give a 210 pixel top margin. The header listener below uses the
                    // same sum.
                    llay_search_filter_container_margin.setMargins(0, StatusBarHeight + CommonUtils.getActionBarHeight(getFragmentActivity()), 0, 0);
                    llay_search_filter_container.setLayoutParams(llay_search_filter_container_margin);
                    llay_search_filter_container.requestLayout();
                }
            });
            llay_header_container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    llay_header_container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    ViewGroup.MarginLayoutParams llay_user_info_container_margin = (ViewGroup.MarginLayoutParams) llay_header_container.getLayoutParams();
                    llay_user_info_container_margin.setMargins(0, StatusBarHeight + CommonUtils.getActionBarHeight(getFragmentActivity()), 0, 0);
                    llay_header_container.setLayoutParams(llay_user_info_container_margin);
                    llay_header_container.requestLayout();
                }
            });
            // Sets SearchFilter to 1 and highlights the customer label; with an empty search box
            // this does not start a search.
            selectSearchFilter(R.id.txt_searchfilter_customer);
            loadLoginAndHomeData();
        }
    }

    public void loadLoginAndHomeData() {
        // Nothing loads until getLocationUtils exists, and it is created only in isGranted. So the
        // profile header and outlet list stay empty while permissions are not granted, and
        // isGranted loads them once they are.
        if (getFragmentActivity() != null && getLocationUtils != null && !getFragmentActivity().isFinishing()) {
            userLoginModel = GsonParserUtils.getUserLoginModel(getFragmentActivity());
            //Show Login Model Data
            showLoginModel();
            // While the search panel is visible the list holds search results, so only the profile
            // header is refreshed and the outlet list is left alone.
            if(!isSearch_Filter_Visible()){
                // The first load of this home refreshes the table from the server; the list is
                // loaded again when that download ends.
                if (downloadAllOutletManager == null) {
                    downloadAllOutletManager = new DownloadAllOutletManager(getFragmentActivity(), this);
                }
                //Load outlets from local database
                loadLocationFromDb();
            }
        }
    }

    /**
     * Reloads the full outlet list from the local database with the progress dialog shown around
     * it; it runs on each home load and again when the download manager reports success or
     * failure.
     */
    private void loadLocationFromDb(){
        Log.i(TAG, "loadLocationFromDb");
        // Runs on the thread pool for the same reason as the search task, so it does not wait
        // behind other AsyncTasks.
        new AsyncTask<Void, Void, List<LocationModel>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog(null);
            }

            @Override
            protected List<LocationModel> doInBackground(Void... voids) {
                return OutletManager.getLocationFromDb(getActivity());
            }

            @Override
            protected void onPostExecute(List<LocationModel> locationModels) {
                super.onPostExecute(locationModels);
                setOutletList(locationModels);
                hideProgressBar();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills the header from the stored login model; a null model leaves the header as it was.
     */
    private void showLoginModel() {
        if (userLoginModel != null) {
            //Show Profile Photo
            setProfileImageUrl(userLoginModel.getProfileImageURL());
            //Show User Name
            setUserName(userLoginModel.getFirstName(), userLoginModel.getLastName());
            //Show Coin Count
            setCoinCount(userLoginModel.getTotalPoints());

            //Bronz Level Image
            setAchievementLevelImage(userLoginModel.getAchievementLevelURL());

            //Bronz Level Name
            setBronzLevelName(userLoginModel.getAchievementLevel());

            //Set Next Level Coin Count
            setPointsToNextAchievementLevel(userLoginModel.getPointsToNextAchievementLevel());

        }
    }

    /**
     * Known level names, matched ignoring case, are shown with their localized strings, for
     * example silver shows badgelist_silverlevel; any other name is shown as it is, and an empty
     * or null name leaves the label unchanged.
     */
    private void setBronzLevelName(String level){
        if (!TextUtils.isEmpty(level)) {
            if (level.equalsIgnoreCase("Bronze")) {
                TextViewUtils.setText(txt_bronz_level, getString(R.string.badgelist_bronzelevel));
            } else if (level.equalsIgnoreCase("Silver")) {
                TextViewUtils.setText(txt_bronz_level, getString(R.string.badgelist_silverlevel));
            } else if (level.equalsIgnoreCase("Gold")) {
                TextViewUtils.setText(txt_bronz_level, getString(R.string.badgelist_goldlevel));
            } else if (level.equalsIgnoreCase("Platinum")) {
                TextViewUtils.setText(txt_bronz_level, getString(R.string.badgelist_platinumlevel));
            } else if (level.equalsIgnoreCase("Diamond")) {
                TextViewUtils.setText(txt_bronz_level, getString(R.string.badgelist_diamondlevel));
            } else if (level.equalsIgnoreCase("Start")) {
                TextViewUtils.setText(txt_bronz_level, getString(R.string.badgelist_startlevel));
            } else {
                TextViewUtils.setText(txt_bronz_level, level);
            }
        }
    }

    /**
     * A null total shows 0; otherwise the number as text, for example 1250 shows 1250.
     */
    private void setCoinCount(Integer totalPoints) {
        if (txt_coin_count != null) {
            if (totalPoints == null) {
                txt_coin_count.setText("0");
            } else {
                txt_coin_count.setText(totalPoints + "");
            }
        }
    }

    /**
     * Joins the names with one space and upper-cases them: Ann and Lee give ANN LEE, an empty
     * first name with Lee gives LEE, and two empty names clear the label.
     */
    private void setUserName(String firstName, String lastName) {
        if (txt_user_name != null) {
            String userName = "";
            if (!TextUtils.isEmpty(firstName)) {
                userName = firstName;
            }
            if (!TextUtils.isEmpty(lastName)) {
                if (!TextUtils.isEmpty(firstName)) {
                    userName += " " + lastName;
                } else {
                    userName = lastName;
                }
            }
            if (TextUtils.isEmpty(userName)) {
                txt_user_name.setText("");
            } else {
                txt_user_name.setText(userName.toUpperCase());
            }
        }
    }

    /**
     * An empty URL hides the image with INVISIBLE, which keeps its layout space; otherwise Glide
     * loads the URL, and any exception from starting the load is logged rather than thrown.
     */
    private void setAchievementLevelImage(String achievementLevelURL) {
        if (img_bronz_level != null) {
            if (TextUtils.isEmpty(achievementLevelURL)) {
                img_bronz_level.setVisibility(View.INVISIBLE);
            } else {
                img_bronz_level.setVisibility(View.VISIBLE);
                try {
                    Glide.with(this)
                            .load(achievementLevelURL)
                            .into(img_bronz_level);
                } catch (Exception e) {
                    MyBugfender.Log.e(TAG, e);
                }
            }
        }
    }

    /**
     * A null value shows 0; otherwise the number of points still needed, as text.
     */
    private void setPointsToNextAchievementLevel(Integer pointsToNextAchievementLevel) {
        if (txt_next_level_coins_count != null) {
            if (pointsToNextAchievementLevel == null) {
                txt_next_level_coins_count.setText("0");
            } else {
                txt_next_level_coins_count.setText(pointsToNextAchievementLevel + "");
            }
        }
    }

    /**
     * An empty URL loads the placeholder drawable instead; either image is cropped to a circle
     * before display, and load exceptions are logged.
     */
    private void setProfileImageUrl(String profileImageUrl) {
        if (img_add_your_photo != null) {
            try {
                Glide.with(this)
                        .load(TextUtils.isEmpty(profileImageUrl) ? R.drawable.ic_profile_placeholder : profileImageUrl)
                        .bitmapTransform(new CropCircleTransformation(getFragmentActivity()))
                        .into(img_add_your_photo);
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
    }

    /**
     * Returns the cached activity; when none is cached it asks getActivity and caches the answer,
     * so a null result is retried on the next call.
     */
    public Activity getFragmentActivity() {
        if (activity == null) {
            activity = getActivity();
            return activity;
        }
        return activity;
    }

    /**
     * Stores the activity at attach time so getFragmentActivity has it before onCreate runs.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        MyBugfender.Log.d(TAG, "onAttach " + getClass().getSimpleName());
    }

    /**
     * Each resume asks for a fresh location once the helper exists, marking the request INIT so
     * onLocationChanged does not repeat a search, and refreshes the pending image counter.
     */
    @Override
    public void onResume() {
        super.onResume();
        MyBugfender.Log.d(TAG, "onResume " + getClass().getSimpleName());
        if (getLocationUtils != null) {
            block = Block.INIT;
            getLocationUtils.LocationUpdateRequest();
        }
        updateImageCount();
    }

    /**
     * Counts scene images whose isUploaded is 0; the checks skip the update before the view is
     * bound or after detaching.
     */
    public void updateImageCount() {
        if (mImageCount != null && getActivity() != null) {
            List<SceneImageDataModel> dataModels = new SceneImageDataModel().list(getActivity(), 0, "isUploaded = ?", new String[]{"0"});
            mImageCount.setText("" + dataModels.size());
        }
    }

    /**
     * Dismisses the dialog so it does not outlive the fragment, stops the address lookup, and
     * releases the download and location helpers when they were created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MyBugfender.Log.d(TAG, "onDestroy " + getClass().getSimpleName());
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        getAddress.StopGetAddress();
        if (downloadAllOutletManager != null) {
            downloadAllOutletManager.onDestroy();
        }
        if (getLocationUtils != null) {
            getLocationUtils.onDestroy();
        }
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE, which toggleSearchFilter uses, and GONE both count
     * as hidden, and an unbound view returns false.
     */
    private synchronized boolean isSearch_Filter_Visible() {
        if (llay_search_filter_container != null) {
            return llay_search_filter_container.getVisibility() == View.VISIBLE ? true : false;
        }
        return false;
    }

    /**
     * The keyboard is hidden for every click. Apart from the ids tested here, the five filter
     * labels are the only views using this listener, so the final branch handles them.
     */
    @Override
    public void onClick(View v) {
        CommonUtils.hideSoftKeyboard(v);
        if (v.getId() == R.id.llay_you_are_at) {
            goToNearestStore();
        } else if (v.getId() == R.id.llay_achievement_level_container) {
            // The host must be a HomeActivity; the cast throws for any other host.
            HomeActivity homeActivity = (HomeActivity) getFragmentActivity();
            if (homeActivity != null) {
                homeActivity.StartUserBadgeList();
            }
        } else if (v.getId() == R.id.img_edit) {
            HomeActivity homeActivity = (HomeActivity) getFragmentActivity();
            if (homeActivity != null) {
                homeActivity.setProfileFragment(null);
            }
        } else if (v.getId() == R.id.img_search) {
            // The search icon and the Cancel label both toggle, so either one closes an open panel
            // and reloads the full list.
            toggleSearchFilter();
        } else if (v.getId() == R.id.txt_searchfilter_cancel) {
            toggleSearchFilter();
        } else if (v.getId() == R.id.add_outlet_fab) {
            handleAddOutletClick();
        } else {
            selectSearchFilter(v.getId());
        }
    }

    /**
     * Prompts for an outlet code and opens FeedbackActivity for it: a code found in the local
     * table reuses its stored model, an unknown code gets a new model holding only that code plus
     * key_only_code_available set to true, and blank input shows a toast.
     */
    private void handleAddOutletClick() {
        com.melretia.utility.Utils.displayAlertDialogWithEditText(getActivity(), "Add Outlet", "Enter Outlet Code", text -> {
            if (!TextUtils.isEmpty(text.trim())) {
                Intent intent = null;
                // Looks up OutletLocationCode with the trimmed code; when several rows match, the
                // first is used.
                List<LocationModel> models = new LocationModel().list(getActivity(), 0, "OutletLocationCode = ? ", new String[]{text.trim()});
                intent = new Intent(getActivity(), FeedbackActivity.class);
                LocationModel locationModel;
                if (models != null && models.size() > 0) {
                    locationModel = models.get(0);
                } else {
                    locationModel = new LocationModel();
                    locationModel.setLocationCode(text.trim());
                    intent.putExtra("key_only_code_available", true);
                }
                intent.putExtra("key_locationmodel", locationModel);
                startActivityForResult(intent, FeedbackActivity.REQUEST_FEEDBACK);
            } else {
                showToast("Please enter outlet code");
            }
        });
    }

    /**
     * Returns false for a blank search box and shakes the input layout; the validator is also
     * given the error message to use.
     */
    private boolean checkValidation() {
        boolean ret = true;
        if (!blankValidator.IsValid(edt_searchfilter_searchtext, getString(R.string.home_you_need_to_enter_searchtext), true)) {
            ret = false;
            til_searchfilter_searchtext.startAnimation(AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.shake));
        }
        return ret;
    }

    /**
     * Resets all five filter labels to the unselected look, a transparent background with
     * primary-colored text, before one is highlighted.
     */
    private void clearSearchFilter() {
        txt_searchfilter_customer.setBackgroundColor(Color.TRANSPARENT);
        txt_searchfilter_customer.setTextColor(getResources().getColor(R.color.colorPrimary));
        txt_searchfilter_outletcode.setBackgroundColor(Color.TRANSPARENT);
        txt_searchfilter_outletcode.setTextColor(getResources().getColor(R.color.colorPrimary));
        txt_searchfilter_address.setBackgroundColor(Color.TRANSPARENT);
        txt_searchfilter_address.setTextColor(getResources().getColor(R.color.colorPrimary));
        txt_searchfilter_postalcode.setBackgroundColor(Color.TRANSPARENT);
        txt_searchfilter_postalcode.setTextColor(getResources().getColor(R.color.colorPrimary));
        txt_searchfilter_salesrep.setBackgroundColor(Color.TRANSPARENT);
        txt_searchfilter_salesrep.setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Highlights the tapped label with a primary background and white text and stores its number
     * in SearchFilter; an id that matches no label clears every highlight but leaves SearchFilter
     * unchanged.
     */
    private void selectSearchFilter(int resourceID) {
        clearSearchFilter();
        if (resourceID == R.id.txt_searchfilter_customer) {
            txt_searchfilter_customer.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            txt_searchfilter_customer.setTextColor(getResources().getColor(R.color.white));
            SearchFilter = 1;
        } else if (resourceID == R.id.txt_searchfilter_outletcode) {
            txt_searchfilter_outletcode.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            txt_searchfilter_outletcode.setTextColor(getResources().getColor(R.color.white));
            SearchFilter = 2;
        } else if (resourceID == R.id.txt_searchfilter_address) {
            txt_searchfilter_address.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            txt_searchfilter_address.setTextColor(getResources().getColor(R.color.white));
            SearchFilter = 3;
        } else if (resourceID == R.id.txt_searchfilter_postalcode) {
            txt_searchfilter_postalcode.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            txt_searchfilter_postalcode.setTextColor(getResources().getColor(R.color.white));
            SearchFilter = 4;
        } else if (resourceID == R.id.txt_searchfilter_salesrep) {
            txt_searchfilter_salesrep.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            txt_searchfilter_salesrep.setTextColor(getResources().getColor(R.color.white));
            SearchFilter = 5;
        }

        //Search again only when there is search text and the filter changed
        if (getFragmentActivity() != null) {
            // The first test covers a null or empty box and the second rejects whitespace only, so
            // a box holding three spaces starts no search.
            if (!TextUtils.isEmpty(edt_searchfilter_searchtext.getText()) && !TextUtils.isEmpty(edt_searchfilter_searchtext.getText().toString().trim())) {
                // Searches only when the filter changed: with previous 1, tapping address sets 3,
                // searches and stores 3; tapping address again finds 3 equal to 3 and does
                // nothing.
                if (PreviousSearchFilter != SearchFilter) {
                    PreviousSearchFilter = SearchFilter;
                    /*get search data*/
                    searchOutletData(edt_searchfilter_searchtext, SearchFilter, edt_searchfilter_searchtext.getText().toString().trim());
                }
            }
        }
    }

    /**
     * Opening shows the panel, places the list below it, switches the icon and focuses the box so
     * the focus listener raises the keyboard. Closing places the list below the header, hides the
     * panel, clears the text and reloads; the panel must be hidden before loadLoginAndHomeData,
     * whose visibility check would otherwise skip the outlet reload.
     */
    private void toggleSearchFilter() {
        if (!isSearch_Filter_Visible()) {
            llay_search_filter_container.setVisibility(View.VISIBLE);
            // The new params replace the list container's old ones entirely, so only the BELOW
            // rule and wrap-content sizing remain.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.llay_search_filter_container);
            mScrollView.setLayoutParams(layoutParams);

            img_search.setImageResource(R.drawable.ic_searchminus);
            edt_searchfilter_searchtext.requestFocus();

        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.rlay_header_bg_container);
            mScrollView.setLayoutParams(layoutParams);

            llay_search_filter_container.setVisibility(View.INVISIBLE);

            img_search.setImageResource(R.drawable.ic_searchplus);
            edt_searchfilter_searchtext.setText("");
            loadLoginAndHomeData();
        }
    }

    private void goToNearestStore() {
        // Navigation is skipped while the host activity is finishing.
        if (!getFragmentActivity().isFinishing()) {
            startActivity(new Intent(getFragmentActivity(), NearestStoreActivity.class));
        }
    }



    /**
     * Forwards to the location helper when it exists and to the permission checker, so both see
     * every permission result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MyBugfender.Log.d(TAG, getClass().getSimpleName() + " onRequestPermissionsResult requestCode = " + requestCode + " permissions[] = " + permissions + " grantResults[] = " + grantResults);
        if (getLocationUtils != null) {
            getLocationUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (this.checkPermission != null) {
            this.checkPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Every result is first forwarded to the location helper and the permission checker; only the
     * scanner request code is handled here, and a cancelled scan does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        MyBugfender.Log.d(TAG, getClass().getSimpleName() + " onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
        if (getLocationUtils != null) {
            getLocationUtils.onActivityResult(requestCode, resultCode, data);
        }
        if (this.checkPermission != null) {
            this.checkPermission.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == SCANNER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // A null data intent throws here and lands in the catch, which shows the same
                    // invalid-code message.
                    String scanResult = data.getStringExtra("SCAN_RESULT");
                    // Only text with the AB~ prefix is accepted. AB~12345 with a trailing space
                    // yields 12345 after the three-character prefix is cut and trimmed; AB~ alone
                    // fails the length check and AB~ followed by spaces trims to empty, and both
                    // show Invalid QRCode.
                    if (!TextUtils.isEmpty(scanResult)
                            && scanResult.startsWith("AB~")) {
                        if (scanResult.length() >= 4) {
                            String outletCode = scanResult.substring(3).trim();
                            if (!TextUtils.isEmpty(outletCode)) {
                                if (getLocationUtils != null) {
                                    // Asks for a fresh location with block NONE, so the resulting
                                    // fix updates the address without repeating a search.
                                    block = Block.NONE;
                                    getLocationUtils.LocationUpdateRequest();
                                }
                                CommonUtils.hideSoftKeyboard(edt_searchfilter_searchtext);

                                // The scanned code is searched with filter 2 directly, leaving
                                // SearchFilter and the highlighted label as they were; an empty
                                // loaded list shows the no-data message instead of searching.
                                if (mLocationList != null && !mLocationList.isEmpty()) {
                                    searchOutletData(edt_searchfilter_searchtext, 2, outletCode); // 2 for outlet code id
                                } else {
                                    showMessage(getString(R.string.searchlist_nodataavailable));
                                }
                            } else {
                                showMessage("Invalid QRCode!");
                            }
                        } else {
                            showMessage("Invalid QRCode!");
                        }
                    } else {
                        showMessage("Invalid QRCode!");
                    }
                } catch (Exception e) {
                    MyBugfender.Log.e(TAG, e);
                    showMessage("Invalid QRCode!");
                }
            }
        }
    }

    /**
     * @param location This method get called in GPS & Network Changes time because we implemented in GetLocationUtils LocationListener Service.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Each fix stores its coordinates as strings, for example 12.5 and 45.25, and starts an
        // address lookup whose result arrives in onGetAddress; any exception here is logged and
        // swallowed.
        try {
            if (!getFragmentActivity().isFinishing()) {
                //Get Latitude & Longitude
                if (location != null) {
                    storeLastHomeLatitudeLongitude(location.getLatitude() + "", location.getLongitude() + "");
                }
                //Get Address Using Location
                if (getAddress != null && location != null) {
                    getAddress.StartGetAddress(location);
                }
                // Only REFRESH_CLICK repeats the visible search, and only when the helper reports
                // a location and the search box passes validation.
                if (block == Block.REFRESH_CLICK) {
                    if (getLocationUtils.isLocationAvailable()) {
                        //Repeat the visible search
                        if (isSearch_Filter_Visible()) {
                            if (checkValidation()) {
                                searchOutletData(edt_searchfilter_searchtext, SearchFilter, edt_searchfilter_searchtext.getText().toString().trim());
                            }
                        }
                    }
                }
            }
        } catch (final Exception e) {
            MyBugfender.Log.e(TAG, e);
        }

    }

    /**
     * Download progress is ignored; only completion matters here.
     */
    @Override
    public void downloadedOutletsCount(int downloadedCount, int totalOutletCount) {
    }

    /**
     * Success and failure both reload from the database, so the list shows whatever the local
     * table holds after the attempt.
     */
    @Override
    public void onDataDownloadedSuccessfully() {
        loadLocationFromDb();
    }

    @Override
    public void onDataDownloadedFail(String message) {
        loadLocationFromDb();
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    /**
     * Shows the resolved address in the location row; the check skips it before the view is bound.
     */
    @Override
    public void onGetAddress(String address) {
        if (txt_you_are_at_location != null) {
            TextViewUtils.setText(txt_you_are_at_location, address);
        }
    }

    /**
     * Can be called from any thread: the dismissal is posted to the UI thread, the dialog is kept
     * for reuse, and nothing happens after detaching.
     */
    public void hideProgressBar() {
        Log.i(TAG, "hideProgressBar");
        if (getActivity() != null) {
            try {
                getActivity().runOnUiThread(() -> {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This method is used to store last home latitude and longitude.
     *
     * @param last_latitude  last home latitude
     * @param last_longitude last home longitude
     */
    private synchronized void storeLastHomeLatitudeLongitude(String last_latitude, String last_longitude) {
        // Writes both values in one editor and applies asynchronously, so they are saved together
        // without blocking the location callback.
        if (mSharedPreferences_Private != null) {
            SharedPreferences.Editor editor = mSharedPreferences_Private.edit();
            editor.putString("sp_lasthome_latitude", last_latitude);
            editor.putString("sp_lasthome_longitude", last_longitude);
            editor.apply();
        }
    }

    /**
     * A null result sets the count label to 0 and keeps the old rows. Otherwise, for 42 results
     * the label shows 42, and the shared list is cleared, the adapter notified, refilled and
     * notified again; on the first call the list is created and setAdapter builds the adapter.
     */
    private synchronized void setOutletList(List<LocationModel> locationModels) {
        MyBugfender.Log.d(TAG, "setOutletList");
        if (locationModels == null) {
            TextViewUtils.setText(this.txt_nearest_outlets, getString(R.string.home_nearest_outlets, "0"));
        } else {
            TextViewUtils.setText(this.txt_nearest_outlets, getString(R.string.home_nearest_outlets, locationModels.size() + ""));
            if (mLocationList == null) {
                mLocationList = new ArrayList<>();
            } else {
                mLocationList.clear();
                setAdapter();
            }
            mLocationList.addAll(locationModels);
            setAdapter();
        }
    }

    /**
     * This method is used to show progress loader
     */
    private void showProgressDialog(String loadMessage) {
        // Creates the dialog once, non-cancelable and indeterminate, with the title feature
        // removed before its first show as dialogs require; later calls only swap the message. A
        // null or empty message falls back to the default loading text, set in the roboto_regular
        // font.
        if (this.mProgressDialog == null) {
            this.mProgressDialog = new ProgressDialog(getFragmentActivity());
            this.mProgressDialog.setMessage(NewFontUtils.getSpannableFont(getFragmentActivity(), TextUtils.isEmpty(loadMessage) ? getString(R.string.webservice_loading) : loadMessage, "roboto_regular.ttf"));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgressDialog.show();
        } else {
            this.mProgressDialog.setMessage(NewFontUtils.getSpannableFont(getFragmentActivity(), TextUtils.isEmpty(loadMessage) ? getString(R.string.webservice_loading) : loadMessage, "roboto_regular.ttf"));
        }
        // Shows the dialog again when an earlier load has dismissed it.
        if (!this.mProgressDialog.isShowing()) {
            this.mProgressDialog.show();
        }
    }

    /**
     * Alert with a single OK button; the concatenation turns a null message into the text null.
     */
    private void showMessage(String message) {
        MyAlertDialog myAlertDialog = new MyAlertDialog(getFragmentActivity());
        myAlertDialog.setMyAlertDialog(0, null, "" + message, true, getString(R.string.alert_OK),
                false, null, false, null, null);
        myAlertDialog.show();
    }

    /**
     * Long toast on the current activity.
     */
    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }


}
