package com.melretia.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.bugfender.MyBugfender;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.melretia.abstractclass.BaseActivity;
import com.melretia.database.model.EndSessionDataModel;
import com.melretia.database.model.FeedbackDataModel;
import com.melretia.database.model.SceneImageDataModel;
import com.melretia.database.model.StartSessionDataModel;
import com.melretia.feedbackscene.DialogAddScene;
import com.melretia.feedbackscene.FeedbackSceneAdapter;
import com.melretia.feedbackscene.SceneDetailsActivity;
import com.melretia.feedbackscene.manager.SceneManager;
import com.melretia.feedbackscene.model.CameraResponse;
import com.melretia.feedbackscene.model.SceneItem;
import com.melretia.feedbackscene.model.SceneResult;
import com.melretia.feedbackscene.model.SceneType;
import com.melretia.feedbackscene.model.SceneTypeResponse;
import com.melretia.ircamera.activities.CameraActivity;
import com.melretia.model.LocationImageModel;
import com.melretia.model.LocationModel;
import com.melretia.model.MediaGalleryModel;
import com.melretia.model.OpportunityDetailModel;
import com.melretia.model.SurveyQuestionCategoryModel;
import com.melretia.model.SurveyQuestionFeedbackModel;
import com.melretia.model.SurveyQuestionModel;
import com.melretia.model.UploadLocationImageModel;
import com.melretia.net.VolleyHelper;
import com.melretia.service.RewardDataUploadService;
import com.melretia.utility.CommonUtils;
import com.melretia.utility.DateUtils;
import com.melretia.utility.GetLocationUtils;
import com.melretia.utility.LogoutUtils;
import com.melretia.utility.MyAlertDialog;
import com.melretia.utility.NewFontUtils;
import com.melretia.utility.OpenActivity;
import com.melretia.utility.TextViewUtils;
import com.melretia.utility.UriFileUtils;
import com.melretia.view.ToggleButtonGroupTableLayout;
import com.melretia.viewgenerator.FeedbackIssueRowView;
import com.melretia.viewgenerator.LocationImageRowView;
import com.melretia.webservice.LocationImages;
import com.melretia.webservice.SurveyQuestion;
import com.melretia.webservice.SurveySave;
import com.melretia.webservice.UploadLocationImage;
import com.melretia.webservice.WebConfig;
import com.google.gson.Gson;
import com.insigmainc.permissionutil.CPCallback;
import com.insigmainc.permissionutil.CheckPermission;
import com.lelibrary.androidlelibrary.Utils;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the click listener for its fixed views, the dismiss listener for every
 * progress dialog from getProgressDialog, the callback for issue rows, the permission callback and
 * the add-scene dialog's listener, so these flows all meet in the methods below.
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnDismissListener, FeedbackIssueRowView.IssueRowListener, CPCallback, DialogAddScene.DialogAddSceneListener {
    public static final int REQUEST_FEEDBACK = 7000;
    private static final String TAG = FeedbackActivity.class.getCanonicalName();
    /**
     * Intent extra keys read once in onCreate; a caller sets the location model, QR search flag
     * and capture time, and whether the screen was opened offline or from a beacon.
     */
    public static final String KEY_LOCATIONMODEL = "key_locationmodel";
    public static final String KEY_QRCODESEARCH = "key_qrcodesearch";
    public static final String KEY_QRCODECAPTURETIME = "key_qrcodecapturetime";
    public static final String KEY_OFFLINE = "key_offline";
    public static final String KEY_BEACON = "key_beacon";

    /**
     * Used both ways: onCreate can read a ready survey model under this key, and onFeedBackFinish
     * puts the edited model and the survey type id back under these keys in the RESULT_OK intent.
     */
    public static final String KEY_SURVEYQUESTIONFEEDBACKMODEL = "key_surveyquestionfeedbackmodel";
    public static final String KEY_SURVEYTYPEID = "key_surveytypeid";

    /**
     * Settings handed to the crop builder in beginCrop: a 10 by 10 aspect (square), output capped
     * at 720 by 720 pixels and JPEG quality 90.
     */
    public static final class CROP_DETAIL {
        static final int ASPECT_X = 10;
        static final int ASPECT_Y = 10;
        static final int QUALITY = 90;
        static final int MAX_WIDTH = 720;
        static final int MAX_HEIGHT = 720;
    }

    /**
     * Content type of the image file part in the multipart upload built by
     * AsyncTask_UploadLocationImage.
     */
    private static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");

    /**
     * getUniqueImageName wraps a second-resolution timestamp with these, giving names of the form
     * IMG_yyyyMMdd_HHmmss.jpg.
     */
    public static final String IMAGE_PREFIX = "IMG_";
    public static final String IMAGE_EXTENSION = ".jpg";

    /**
     * Defaults to the time the activity was created and is replaced by the caller's extra; both QR
     * values are written into the saved survey JSON.
     */
    private long QRCodeCaptureTime = System.currentTimeMillis();
    private int QRCodeSearch = 0;
    /**
     * Holds the auth token, server prefix index and user name read by the network and save code,
     * plus the "scene_type" JSON cached by getSceneType.
     */
    private SharedPreferences mSharedPreferences_Private = null;
    private ImageView img_locationLogoUrl = null;
    private TextView txt_locationName = null;
    private TextView txt_locationAddress = null;
    private TextView txt_locationSalesRep = null;
    /**
     * Request code for the scene capture screen; its result is parsed into a CameraResponse in
     * onActivityResult.
     */
    private static final int CAMERA_REQUEST = 1001;
    private HorizontalScrollView hsview_addmoreimage_parentcontainer = null;
    private LinearLayout llay_addmoreimage_parentcontainer = null;
    private LinearLayout llay_addmoreimage_container = null;
    private LinearLayout llay_addmoreimage = null;
    private LinearLayout llay_give_your_feedback = null;
    private LinearLayout llay_issue = null;
    private TextView txt_report_new_issue = null;
    private ImageView img_happy = null;
    private ImageView img_natural = null;
    private ImageView img_unhappy = null;
    private TextView txt_submit = null;
    /**
     * Comes only from the launch extras; handleStartSession and putCameraDataIntoDb read its
     * location code without a null check, so the activity has to be started with this extra.
     */
    private LocationModel locationModel = null;
    /**
     * The question whose photo icon was tapped last; setPreviewMedia attaches the cropped image to
     * it and the remove option in the picker clears that image.
     */
    private SurveyQuestionModel referenceSurveyQuestionModel = null;
    /**
     * Issues returned by IssueActivity are appended here, shown by setFeedbackIssueListing and
     * serialized into the saved survey.
     */
    private List<OpportunityDetailModel> opportunityDetailModelList = new ArrayList<>();
    /**
     * Changed only by RatingSelected and written into the saved survey as is.
     */
    private String overAllFeedback = "3205";//Happy : 3205, Natural : 3206, Unhappy : 3207
    /**
     * Stays null until isGranted runs, so the survey save adds latitude and longitude only after
     * permissions were granted and a location is available.
     */
    private GetLocationUtils getLocationUtils = null;

    /**
     * fromBeacon sends onFeedBackFinish to the home screen; fromOffline lets onCreate reuse a
     * passed survey model and allows a RESULT_OK with that model.
     */
    private boolean fromOffline = false;
    private boolean fromBeacon = false;
    /**
     * Set once a question fetch succeeds; onFeedBackFinish returns the model to an offline caller
     * only when this is true.
     */
    private boolean isChangeHappen = false;
    /**
     * Starts at 1 and is overwritten by setFeedbackCategory with the survey type of the last
     * question that has one.
     */
    private int surveyTypeId = 1;
    private CheckPermission checkPermission = null;

    private RecyclerView mSceneRecyclerView;
    /**
     * A copy-on-write list, so the timer thread can iterate while the UI thread adds a scene
     * without a ConcurrentModificationException; the adapter holds this same list instance, and
     * addSceneTypeFragment caps it at ten scenes.
     */
    private List<SceneItem> mSceneList = new CopyOnWriteArrayList<>();
    private FeedbackSceneAdapter mFeedbackSceneAdapter;
    /**
     * Bridges onSceneClick and the camera result: the type is remembered before the capture screen
     * starts and read back when its result arrives.
     */
    private SceneType mSelectedSceneType;
    private TextView mFinishTextView;
    private RelativeLayout mAddSceneAndSummaryRelativeLayout;
    private LinearLayout mAddSceneAndSummaryLayout;
    private TextView mGiveYourFeedbackTextView;
    private LinearLayout mOverAllRatingLayout;
    private ImageButton mCollapseImageButton;
    /**
     * Kept so back, the back arrow and onDestroy can tell whether the add-scene dialog is up and
     * dismiss it.
     */
    private DialogAddScene mDialogAddScene;
    private Timer mTimer; //Call getSceneResultAPI every 5 seconds
    /**
     * A scene has an entry here while it is still unprocessed; the value is the text shown when it
     * is tapped. Keys are SceneItem objects, so lookups depend on SceneItem's equals/hashCode.
     * The list and this map are also read and written by the scene result timer's thread.
     */
    private Map<SceneItem, String> mNotProcessedSceneHashMap = Collections.synchronizedMap(new HashMap<SceneItem, String>()); //to retrieve process data again to get Result
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * A new GUID per activity instance, written on the start and end session rows and on each
     * stored scene image, and compared with incoming upload broadcasts.
     */
    private String mSessionId;
    /**
     * Set by saveEndSessionData; once true, back and the back arrow finish at once instead of
     * asking to end the session.
     */
    private boolean mIsEndSession;
    /**
     * Registered in onCreate and unregistered in onDestroy through LocalBroadcastManager, so only
     * in-process broadcasts reach it; actions other than the two in getLocalIntentFilter are
     * ignored.
     */
    private BroadcastReceiver mLocalBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           MyBugfender.Log.d(TAG, "LocalBroadCast: " + "onReceive: ");
            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
               MyBugfender.Log.d(TAG, "" + "action: " + intent.getAction());
                // "image_uploaded" carries the scene id, session id and status as string extras,
                // which notifyImageUploaded matches against this session.
                switch (intent.getAction()) {
                    case "image_uploaded":
                        notifyImageUploaded(intent.getStringExtra("scene_id"), intent.getStringExtra("session_id"), intent.getStringExtra("status"));
                        break;
                    case "ebest_connectivity_change_action":
                        handleConnectivityChangeAction();
                        break;
                }
            }
        }
    };

    /**
     * Both callbacks come from the scene adapter: a tap on a scene's button opens its details only
     * when online and processed, and a tap on an image opens the gallery at that image.
     */
    private FeedbackSceneAdapter.FeedbackSceneAdapterListener mFeedbackSceneAdapterListener = new FeedbackSceneAdapter.FeedbackSceneAdapterListener() {
        @Override
        public void onSceneButtonClick(SceneItem sceneItem) {
            if (Utils.isNetworkAvailable(FeedbackActivity.this)) {
                // A scene still present in the unprocessed map shows its latest status message
                // instead of opening details; getSceneResult removes it once the server returns
                // facings, after which taps open SceneDetailsActivity.
                if (mNotProcessedSceneHashMap.get(sceneItem) == null) {
                    Intent intent = new Intent(FeedbackActivity.this, SceneDetailsActivity.class);
                    intent.putExtra("session_id", mSessionId);
                    intent.putExtra("scene_id", sceneItem.sceneUid);
                    intent.putExtra("scene_name", sceneItem.sceneTitle);
                    startActivity(intent);
                } else
                    showToast(mNotProcessedSceneHashMap.get(sceneItem));
            } else showToast(getString(R.string.no_network_available));
        }

        @Override
        public void onSceneImageClick(int position, List<SceneImageDataModel> sceneImageDataModels) {
            Intent intent = new Intent(FeedbackActivity.this, MediaGalleryActivity.class);
            intent.putExtra("key_model", getMediaGalleryModel(position, sceneImageDataModels));
            startActivity(intent);
        }
    };

    /**
     * The order in onCreate matters: views are bound before hideViewIfRequired and the extras are
     * read before handleStartSession, which needs locationModel; the receiver is registered last,
     * after the session id exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // The permission checker reports back through isGranted and onStopApp, which this activity
        // implements; its activity and permission results are forwarded from onActivityResult and
        // onRequestPermissionsResult.
        checkPermission = new CheckPermission(this, null, this);
        checkPermission.IsPermissionsGranted();

        mSharedPreferences_Private = getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);

        ImageView img_back_arrow = findViewById(R.id.img_back_arrow);
        img_back_arrow.setOnClickListener(this);

        TextView txt_feedback_title = findViewById(R.id.txt_feedback_title);

        img_locationLogoUrl = findViewById(R.id.img_locationLogoUrl);
        img_locationLogoUrl.setOnClickListener(this);
        txt_locationName = findViewById(R.id.txt_locationName);
        txt_locationAddress = findViewById(R.id.txt_locationAddress);
        txt_locationSalesRep = findViewById(R.id.txt_locationSalesRep);

        hsview_addmoreimage_parentcontainer = findViewById(R.id.hsview_addmoreimage_parentcontainer);
        llay_addmoreimage_parentcontainer = findViewById(R.id.llay_addmoreimage_parentcontainer);
        llay_addmoreimage_container = findViewById(R.id.llay_addmoreimage_container);
        llay_addmoreimage = findViewById(R.id.llay_addmoreimage);
        llay_addmoreimage.setOnClickListener(this);

        llay_give_your_feedback = findViewById(R.id.llay_give_your_feedback);

        llay_issue = findViewById(R.id.llay_issue);
        txt_report_new_issue = findViewById(R.id.txt_report_new_issue);
        txt_report_new_issue.setOnClickListener(this);

        img_happy = findViewById(R.id.img_happy);
        img_happy.setOnClickListener(this);
        img_natural = findViewById(R.id.img_natural);
        img_natural.setOnClickListener(this);
        img_unhappy = findViewById(R.id.img_unhappy);
        img_unhappy.setOnClickListener(this);

        txt_submit = findViewById(R.id.txt_submit);
        txt_submit.setOnClickListener(this);

        mCollapseImageButton = findViewById(R.id.collapse_imagebutton);
        mSceneRecyclerView = findViewById(R.id.scene_recyclerview);
        mAddSceneAndSummaryLayout = findViewById(R.id.add_scene_and_summary_linear_layout);
        mAddSceneAndSummaryRelativeLayout = findViewById(R.id.add_scene_and_summary_layout);
        mCollapseImageButton.setOnClickListener(this);
        findViewById(R.id.add_scene_layout).setOnClickListener(this);
        findViewById(R.id.add_scene_layout_1).setOnClickListener(this);
        findViewById(R.id.summary_layout).setOnClickListener(this);
        findViewById(R.id.summary_layout_1).setOnClickListener(this);

        // A boolean resource separates phones from tablets: phones get a single-column list,
        // tablets a two-column staggered grid and the relative-layout version of the add-scene and
        // summary buttons.
        if (getResources().getBoolean(R.bool.is_phone)) {
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            mSceneRecyclerView.setLayoutManager(mLayoutManager);
        } else {
            mAddSceneAndSummaryLayout.setVisibility(View.GONE);
            mAddSceneAndSummaryRelativeLayout.setVisibility(View.VISIBLE);
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            mSceneRecyclerView.setLayoutManager(staggeredGridLayoutManager);
        }

        // Nested scrolling is turned off so the scene list does not scroll on its own inside the
        // rest of the screen.
        mSceneRecyclerView.setHasFixedSize(true);
        mSceneRecyclerView.setNestedScrollingEnabled(false);
        mFinishTextView = findViewById(R.id.finish_textview);
        mFinishTextView.setOnClickListener(this);
        mGiveYourFeedbackTextView = findViewById(R.id.txt_give_your_feedback);
        mOverAllRatingLayout = findViewById(R.id.over_all_rating_layout);
        hideViewIfRequired();
        getSceneType();

        // Without extras none of the location views are filled and no question fetch starts.
        if (getIntent() != null && getIntent().getExtras() != null) {
            QRCodeSearch = getIntent().getExtras().getInt(KEY_QRCODESEARCH, 0);
            QRCodeCaptureTime = getIntent().getExtras().getLong(KEY_QRCODECAPTURETIME, System.currentTimeMillis());
            fromOffline = getIntent().getExtras().getBoolean(KEY_OFFLINE, false);
            fromBeacon = getIntent().getExtras().getBoolean(KEY_BEACON, false);
            locationModel = (LocationModel) getIntent().getExtras().getSerializable(KEY_LOCATIONMODEL);
            surveyQuestionFeedbackModel = (SurveyQuestionFeedbackModel) getIntent().getExtras().getSerializable(KEY_SURVEYQUESTIONFEEDBACKMODEL);

            if (locationModel != null) {
                setLocationImageUrl(img_locationLogoUrl, locationModel.getLocationLogoUrl());
                TextViewUtils.setText(txt_locationName, locationModel.getLocationName());
                TextViewUtils.setText(txt_locationAddress, getAddressText(locationModel));

                if (!TextUtils.isEmpty(locationModel.getLocationSalesRep())) {
                    TextViewUtils.setText(txt_locationSalesRep, getString(R.string.feedback_salesrep), " " + locationModel.getLocationSalesRep());
                } else {
                    txt_locationSalesRep.setVisibility(View.GONE);
                }

                setLocationImageListing(locationModel.getLocationImages());

                // An offline start that brings its own survey model renders it without the
                // network; every other start fetches questions, and the fetch result replaces the
                // passed model.
                if (fromOffline) {
                    if (surveyQuestionFeedbackModel == null) {
                        StartSurveyQuestion();
                    } else {
                        setFeedbackCategory();
                    }
                } else {
                    StartSurveyQuestion();
                }
            }
        }

        // From Android O on, a service started while the app may be in the background has to be
        // started with startForegroundService, and the service must then call startForeground
        // promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, RewardDataUploadService.class));
        } else {
            startService(new Intent(this, RewardDataUploadService.class));
        }

        // Creates and stores this visit's session before the receiver exists, so upload broadcasts
        // are only handled once mSessionId is set.
        handleStartSession();
        registerLocalBroadCastReceiver();
    }

    /**
     * Fills the scene list with ten sample "Processing" cooler scenes, scene i holding i + 1 empty
     * images (scene 2 gets 3); it assigns a new ArrayList to mSceneList rather than filling the
     * existing list.
     */
    private void getTestSceneData() {
        mSceneList = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            SceneItem sceneItem = new SceneItem();
            sceneItem.sceneTitle = i + " cooler scene";
            sceneItem.sceneStatus = "Processing";
            sceneItem.sceneTypeCategory = "Cooler";
            sceneItem.sceneImageItems = new ArrayList<>();
            for (int j = 0; j < i + 1; j++) {
                sceneItem.sceneImageItems.add(new SceneImageDataModel());
            }
            mSceneList.add(sceneItem);
        }
    }

    /**
     * Hides the issue button, the questions heading, the question container and the rating row
     * without any condition, so setFeedbackCategory still builds the question views but they stay
     * hidden.
     */
    private void hideViewIfRequired() {
        txt_report_new_issue.setVisibility(View.GONE);
        mGiveYourFeedbackTextView.setVisibility(View.GONE);
        llay_give_your_feedback.setVisibility(View.GONE);
        mOverAllRatingLayout.setVisibility(View.GONE);
    }

    private void registerLocalBroadCastReceiver() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mLocalBroadcastManager.registerReceiver(mLocalBroadCastReceiver, getLocalIntentFilter());
    }

    private IntentFilter getLocalIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("image_uploaded");
        filter.addAction("ebest_connectivity_change_action");
        return filter;
    }

    /**
     * When scenes exist the adapter is rebuilt or refreshed so their rows are redrawn after a
     * connectivity change.
     */
    private void handleConnectivityChangeAction() {
        if (mSceneList != null && !mSceneList.isEmpty())
            setSceneAdapter();
    }

    /**
     * Reached from the broadcast receiver and from getSceneResult; a status for another session is
     * dropped (session ids compare case-insensitively), and nothing happens before the adapter is
     * first created.
     */
    private synchronized void notifyImageUploaded(String sceneId, String sessionId, String status) {
        if (mSessionId != null && sessionId != null) {
            if (mSessionId.equalsIgnoreCase(sessionId))
                if (mFeedbackSceneAdapter != null)
                    mFeedbackSceneAdapter.notifyImageUploaded(sceneId, status);
        }
    }

    /**
     * The dialog from getProgressDialog would report its dismissal to onDismiss and stop the
     * running tasks, such as the survey question fetch started in onCreate, so it is taken off
     * onDismiss here.
     */
    private void getSceneType() {
        final ProgressDialog progressDialog = getProgressDialog();
        progressDialog.setOnDismissListener(null);
        // The request is tagged with the simple class name, which onDestroy uses to cancel it; the
        // cached scene types are what addSceneTypeFragment checks before it opens the add-scene
        // dialog.
        SceneManager.getSceneType(this, FeedbackActivity.class.getSimpleName(), new Response.Listener<SceneTypeResponse>() {
            @Override
            public void onResponse(SceneTypeResponse response) {
                if (response != null) {
                    SharedPreferences.Editor editor = mSharedPreferences_Private.edit();
                    editor.putString("scene_type", new Gson().toJson(response.sceneTypes));
                    // commit writes the cache synchronously, so the value is on disk before the
                    // dialog is dismissed.
                    editor.commit();
                }
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                showToast(error.getMessage());
            }
        });
    }

    /**
     * Builds the start-of-session row from a fresh GUID, the current time and date, the location
     * code, the device time zone and the last stored coordinates, then saves it before the start
     * broadcast goes out.
     */
    private void handleStartSession() {
        mSessionId = com.melretia.utility.Utils.getGUID();
        StartSessionDataModel startSessionDataModel = new StartSessionDataModel();
        startSessionDataModel.sessionUid = mSessionId;
        startSessionDataModel.sessionStartTime = String.valueOf(System.currentTimeMillis());
        startSessionDataModel.visitDate = com.melretia.utility.Utils.getCurrentDate();
        startSessionDataModel.clientReferenceIid = "";
        startSessionDataModel.outletNumber = locationModel.getLocationCode();
        startSessionDataModel.localTimezone = TimeZone.getDefault().getID();
        // Coordinates come from a separate preferences file and are converted to degrees; a
        // missing value is passed on as an empty string.
        SharedPreferences sp_location = getSharedPreferences("LocationSharedpreferences", Context.MODE_PRIVATE);
        String latitude = com.melretia.utility.Utils.convertLatitudeInDegree(sp_location.getString("sp_latitude", ""));
        Log.i(TAG, "latitude: " + latitude);
        String longitude = com.melretia.utility.Utils.convertLongitudeInDegree(sp_location.getString("sp_longitude", ""));
        Log.i(TAG, "longitude: " + longitude);
        startSessionDataModel.latitude = latitude;
        startSessionDataModel.longitude = longitude;
        startSessionDataModel.attributes = getAttributes();
        startSessionDataModel.save(this);
        // The "start_session" broadcast is posted on this thread's looper and sent two seconds
        // after the row is saved.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendLocalBroadCast("start_session");
            }
        }, 2000);
    }

    /**
     * Device details for the session row as a JSON string; the three camera fields are always sent
     * as empty strings.
     */
    private String getAttributes() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceName", Build.MANUFACTURER);
            jsonObject.put("deviceModel", Build.MODEL);
            jsonObject.put("osVersion", com.melretia.utility.Utils.getAndroidVersionName());
            jsonObject.put("cameraManufacturer", "");
            jsonObject.put("cameraModel", "");
            jsonObject.put("cameraResolution", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Three cases: the first call creates the adapter over the live mSceneList and attaches it; an
     * adapter not attached to the view is reattached; otherwise notifyDataSetChanged redraws every
     * row.
     */
    private void setSceneAdapter() {
        if (mFeedbackSceneAdapter == null) {
            mFeedbackSceneAdapter = new FeedbackSceneAdapter(mSceneList, mFeedbackSceneAdapterListener);
            mSceneRecyclerView.setAdapter(mFeedbackSceneAdapter);
        } else if (mSceneRecyclerView.getAdapter() == null)
            mSceneRecyclerView.setAdapter(mFeedbackSceneAdapter);
        else
            mFeedbackSceneAdapter.notifyDataSetChanged();
    }

    private MediaGalleryModel getMediaGalleryModel(int position, List<SceneImageDataModel> sceneImageDataModels) {
        MediaGalleryModel mediaGalleryModel = new MediaGalleryModel();
        mediaGalleryModel.setPosition(position);
        List<LocationImageModel> locationImageModels = new ArrayList<>();
        for (SceneImageDataModel sceneImageDataModel : sceneImageDataModels) {
            LocationImageModel locationImageModel = new LocationImageModel();
            locationImageModel.setLocationImageUrl("file://" + sceneImageDataModel.imagePath);
            locationImageModels.add(locationImageModel);
        }
        mediaGalleryModel.setLocationImages(locationImageModels);
        return mediaGalleryModel;
    }

    /**
     * Called by the permission checker once the required permissions are granted; only then does
     * location tracking start.
     */
    @Override
    public void isGranted() {
        getLocationUtils = new GetLocationUtils(FeedbackActivity.this, null, true, false, true);
        getLocationUtils.onCreate();
    }

    @Override
    public void onStopApp() {
        OpenActivity.goToLogin(FeedbackActivity.this, true);
    }

    /**
     * An empty URL shows the add-image drawable; otherwise the image loads with that drawable as
     * placeholder.
     */
    private void setLocationImageUrl(ImageView img_LocationLogoUrl, String locationImageUrl) {
        if (img_LocationLogoUrl != null) {
            if (TextUtils.isEmpty(locationImageUrl)) {
                // Glide.with throws when the activity is already destroyed, which can happen when
                // an upload finishes late; the catch only logs it.
                try {
                    Glide.with(FeedbackActivity.this).load(R.drawable.ic_add_image).into(img_LocationLogoUrl);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    Glide.with(FeedbackActivity.this).load(locationImageUrl).placeholder(R.drawable.ic_add_image).into(img_LocationLogoUrl);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds the image strip from scratch; a null list leaves it empty and skips the scroll,
     * while an empty list still registers the scroll below.
     */
    private void setLocationImageListing(List<LocationImageModel> locationImageModels) {
        if (llay_addmoreimage_container != null) {
            llay_addmoreimage_container.removeAllViews();
            if (locationImageModels != null) {
                if (locationImageModels.size() > 0) {
                    LocationImageRowView imageRowView = new LocationImageRowView(this, true, true);
                    LayoutInflater mInflater = LayoutInflater.from(this);
                    for (int i = 0; i < locationImageModels.size(); i++) {
                        View view = imageRowView.getView(mInflater, null, llay_addmoreimage_container, locationImageModels, i);
                        if (view != null) {
                            llay_addmoreimage_container.addView(view);
                        }
                    }
                }

                // After the next layout pass, the strip is scrolled right by its full width so the
                // last image is visible; the listener removes itself first so this happens once
                // per rebuild.
                llay_addmoreimage_parentcontainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        llay_addmoreimage_parentcontainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        hsview_addmoreimage_parentcontainer.scrollBy(llay_addmoreimage_parentcontainer.getWidth(), 0);
                    }
                });
            }
        }
    }

    /**
     * Joins the non-empty parts in the order street, city, state, country with single spaces, so
     * an empty street with city "Springfield" and state "IL" gives "Springfield IL"; all parts
     * empty gives "".
     */
    private String getAddressText(LocationModel locationModel) {
        String address = "";
        if (!TextUtils.isEmpty(locationModel.getStreetAddress())) {
            address = address + locationModel.getStreetAddress();
        }

        if (!TextUtils.isEmpty(locationModel.getCity())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + " " + locationModel.getCity();
            } else {
                address = address + locationModel.getCity();
            }
        }

        if (!TextUtils.isEmpty(locationModel.getState())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + " " + locationModel.getState();
            } else {
                address = address + locationModel.getState();
            }
        }

        if (!TextUtils.isEmpty(locationModel.getCountry())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + " " + locationModel.getCountry();
            } else {
                address = address + locationModel.getCountry();
            }
        }
        return address;
    }

    /**
     * The isFinishing check keeps a repeated call from starting the home screen twice.
     */
    private void goToHome() {
        if (!isFinishing()) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Mirrors the back-arrow branch in onClick, so both need the same change: the add-scene dialog
     * or an ended session finishes at once, otherwise the user confirms first and the event is
     * consumed either way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDialogAddScene != null && mDialogAddScene.isShowing()) {
                onFeedBackFinish();
                return true;
            }
            if (mIsEndSession) {
                onFeedBackFinish();
                return true;
            }
            // Confirming saves the end row as aborted and broadcasts "end_session" before
            // finishing; choosing no only closes the alert and the session stays open.
            com.melretia.utility.Utils.displayAlertDialog(this, false, getString(R.string.app_name), getString(R.string.end_session_alert_msg), getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    saveEndSessionData(true);
                    sendLocalBroadCast("end_session");
                    onFeedBackFinish();
                }
            }, getString(R.string.button_no));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A beacon start goes home and sets no result; any other start finishes with a result for the
     * caller.
     */
    synchronized private void onFeedBackFinish() {
        if (fromBeacon) {
            goToHome();
        } else {
            // RESULT_OK with the model is returned only when all five conditions hold, for example
            // an offline start whose question fetch succeeded; any other case returns
            // RESULT_CANCELED.
            if (fromOffline && isChangeHappen && surveyQuestionFeedbackModel != null && locationModel != null && locationModel.getSurveyTypeId() != null) {
                Intent result = new Intent();
                result.putExtra(KEY_SURVEYQUESTIONFEEDBACKMODEL, surveyQuestionFeedbackModel);
                result.putExtra(KEY_SURVEYTYPEID, locationModel.getSurveyTypeId().intValue());
                setResult(RESULT_OK, result);

                finish();
            } else {
                setResult(RESULT_CANCELED);

                finish();
            }
        }
    }

    /**
     * One dispatcher for all fixed views, comparing view ids; the phone and tablet variants of the
     * add-scene and summary buttons share branches.
     */
    @Override
    public void onClick(View v) {
        // The soft keyboard is hidden on every click, including taps that only open a dialog.
        CommonUtils.hideSoftKeyboard(v);
        if (v.getId() == R.id.img_back_arrow) {
            if (mDialogAddScene != null && mDialogAddScene.isShowing())
                onFeedBackFinish();
            else if (!mIsEndSession) {
                com.melretia.utility.Utils.displayAlertDialog(this, false, getString(R.string.app_name), getString(R.string.end_session_alert_msg), getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        saveEndSessionData(true);
                        sendLocalBroadCast("end_session");
                        onFeedBackFinish();
                    }
                }, getString(R.string.button_no));
            } else
                onFeedBackFinish();
        } else if (v.getId() == R.id.img_locationLogoUrl) {
            // The logo and the add-image button open the same picker without a remove option;
            // setPreviewMedia later looks at the anchor id to decide whether the upload is the
            // main image.
            Image_Picker_Dialog(v, false);
        } else if (v.getId() == R.id.llay_addmoreimage) {
            Image_Picker_Dialog(v, false);
        } else if (v.getId() == R.id.img_happy || v.getId() == R.id.img_natural || v.getId() == R.id.img_unhappy) {
            RatingSelected(v.getId());
        } else if (v.getId() == R.id.txt_report_new_issue) {
            callNewIssue();
        } else if (v.getId() == R.id.txt_submit) {
            handleOnFinishClick();
        } else if (v.getId() == R.id.collapse_imagebutton) {
            // Toggles the scene list with the utility's collapse and expand, deciding by the
            // list's current visibility.
            if (mSceneRecyclerView.getVisibility() == View.VISIBLE)
                com.melretia.utility.Utils.collapse(mSceneRecyclerView);
            else
                com.melretia.utility.Utils.expand(mSceneRecyclerView);
        } else if (v.getId() == R.id.add_scene_layout || v.getId() == R.id.add_scene_layout_1) {
            addSceneTypeFragment();
        } else if (v.getId() == R.id.finish_textview) {
            handleOnFinishClick();
        } else if (v.getId() == R.id.summary_layout || v.getId() == R.id.summary_layout_1) {
            // The summary screen is opened with only the session id, so it covers the whole
            // session; with no scenes the tap does nothing, and offline it shows a toast.
            if (mSceneList != null && !mSceneList.isEmpty()) {
                if (Utils.isNetworkAvailable(this)) {
                    Intent intent = new Intent(FeedbackActivity.this, SceneDetailsActivity.class);
                    intent.putExtra("session_id", mSessionId);
                    startActivity(intent);
                } else showToast(getString(R.string.no_network_available));
            }
        }
    }

    /**
     * With ten scenes already stored the toast reports the limit of 10; if scene types were never
     * cached (getSceneType failed or has not returned) the tap does nothing.
     */
    private void addSceneTypeFragment() {
        if (mSceneList == null || mSceneList.size() >= 10) {
            showToast(getString(R.string.max_scene_limit_msg, 10));
        } else if (!TextUtils.isEmpty(mSharedPreferences_Private.getString("scene_type", null))) {
            mDialogAddScene = new DialogAddScene(this, R.style.Theme_Dialog, this);
            mDialogAddScene.show();
        }
    }

    /**
     * The dialog is dismissed before the capture screen starts, and the chosen type is stored for
     * putCameraDataIntoDb when the result comes back.
     */
    @Override
    public void onSceneClick(SceneType sceneType) {
        if (mDialogAddScene != null && mDialogAddScene.isShowing())
            mDialogAddScene.dismiss();
        mSelectedSceneType = sceneType;
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("cameraRequestJson", getCameraRequestJson(sceneType));
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    /**
     * Produces JSON such as {"sceneTypeId":12,"captureCount":...}, the request the capture screen
     * reads from its "cameraRequestJson" extra.
     */
    private String getCameraRequestJson(SceneType sceneType) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The id is stored as a string but sent as a number, so it has to parse as a decimal
            // integer; Integer.parseInt throws NumberFormatException, which this catch does not
            // handle.
            jsonObject.put("sceneTypeId", Integer.parseInt(sceneType.sceneTypeId));
            jsonObject.put("captureCount", sceneType.captureCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(FeedbackActivity.class.getSimpleName(), "request: " + jsonObject.toString());
        return jsonObject.toString();
    }

    /**
     * Turns one successful capture into one scene: every image gets its own database row with a
     * new image GUID, all sharing the scene GUID, session id, type and outlet code, and the scene
     * then enters the list as "Stored" and unprocessed.
     */
    private void putCameraDataIntoDb(CameraResponse cameraResponse, SceneType sceneType) {
        SceneItem sceneItem = new SceneItem();
        sceneItem.sceneImageItems = new ArrayList<>();
        sceneItem.sceneUid = com.melretia.utility.Utils.getGUID();
        sceneItem.sceneId = sceneType.sceneTypeId;
        sceneItem.sceneTypeCategory = sceneType.sceneTypeCategory;
        // One row per returned image, so a capture of three images saves three rows and the scene
        // lists three image items.
        for (int j = 0; j < cameraResponse.data.length; j++) {
            CameraResponse.Data data = cameraResponse.data[j];
            SceneImageDataModel sceneImageDataModel = new SceneImageDataModel();
            sceneImageDataModel.sceneUid = sceneItem.sceneUid;
            sceneImageDataModel.sessionUid = mSessionId;
            sceneImageDataModel.sceneTypeId = sceneType.sceneTypeId;
            sceneImageDataModel.sceneDateTime = String.valueOf(System.currentTimeMillis());
            sceneImageDataModel.sceneTypeCategory = sceneType.sceneTypeCategory;
            sceneImageDataModel.imagePath = data.filePath;
            sceneImageDataModel.imageUId = com.melretia.utility.Utils.getGUID();
            sceneImageDataModel.imageData = getImageData(sceneImageDataModel.imageUId, data);
            sceneImageDataModel.outletCode = locationModel.getLocationCode();
            sceneImageDataModel.save(this);
            sceneItem.sceneImageItems.add(sceneImageDataModel);
        }
        sceneItem.sceneTitle = sceneType.name;
        sceneItem.sceneStatus = "Stored";
        // The order matters: the scene is in both the list and the unprocessed map before the
        // "upload_image" broadcast and before polling starts, so the first timer run already sees
        // it.
        mSceneList.add(sceneItem);
        mNotProcessedSceneHashMap.put(sceneItem, getString(R.string.default_image_upload_msg));
        sendLocalBroadCast("upload_image");
        scheduleSceneResultAPI();
    }

    /**
     * Per-image JSON saved with the row: the new image GUID, the camera's image number and capture
     * time, and a nested attributes object.
     */
    private String getImageData(String imageUid, CameraResponse.Data data) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("imageUid", imageUid);
            jsonObject.put("imageId", data.imageNumber);
            jsonObject.put("imageCaptureTime", data.captureTime);
            jsonObject.put("imageAttributes", getImageAttributes(data.imageAttributes));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private JSONObject getImageAttributes(CameraResponse.ImageAttributes imageAttributes) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cameraOrientation", imageAttributes.cameraOrientation);
            jsonObject.put("screenRotationAuto", imageAttributes.screenRotationAuto);
            jsonObject.put("imageVariance", imageAttributes.imageVariance);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Submit ends the session as not aborted and broadcasts "end_session" before the save starts;
     * mIsEndSession is set even if the save later fails, so back then finishes without asking.
     */
    private void handleOnFinishClick() {
        saveEndSessionData(false);
        sendLocalBroadCast("end_session");
       MyBugfender.Log.d(TAG, "Submit");
        StartSurveySave();
    }

    /**
     * Saves the end-session row for mSessionId and marks the session ended, which changes how back
     * and the back arrow behave. A session left through the back confirmation is aborted; a
     * submitted one is not.
     */
    private void saveEndSessionData(boolean aborted) {
        EndSessionDataModel endSessionDataModel = new EndSessionDataModel();
        endSessionDataModel.sessionUId = mSessionId;
        endSessionDataModel.aborted = aborted;
        endSessionDataModel.sessionEndTime = String.valueOf(System.currentTimeMillis());
        endSessionDataModel.save(this);
        mIsEndSession = true;
    }

    /**
     * Opens the issue screen only when the survey model has an opportunity type; the new issue
     * comes back under request code 8001 and is appended to opportunityDetailModelList.
     */
    private void callNewIssue() {
       MyBugfender.Log.d(TAG, "Report new issue");
        if (surveyQuestionFeedbackModel != null && surveyQuestionFeedbackModel.getOpportunityTypeModel() != null) {
            Intent intent = new Intent(FeedbackActivity.this, IssueActivity.class);
            if (locationModel != null) {
                intent.putExtra("key_locationname", locationModel.getLocationName());
            }

            intent.putExtra("key_surveyquestion_feedback_model", surveyQuestionFeedbackModel);

            startActivityForResult(intent, 8001);
           MyBugfender.Log.d(TAG, "Gallery_Intent");
        }
    }

    /**
     * The tapped issue is not passed on; a tap on any row opens the screen for a new issue.
     */
    @Override
    public void onIssueRowClick(OpportunityDetailModel opportunityDetailModel) {
        callNewIssue();
    }

    /**
     * Clears and redraws every issue row from the list, so calling it after each addition keeps
     * the view in step with the list.
     */
    private void setFeedbackIssueListing() {
        if (llay_issue != null) {
            llay_issue.removeAllViews();
            if (opportunityDetailModelList != null && opportunityDetailModelList.size() > 0) {
                FeedbackIssueRowView feedbackIssueRowView = new FeedbackIssueRowView(this, this);
                LayoutInflater mInflater = LayoutInflater.from(this);
                for (int i = 0; i < opportunityDetailModelList.size(); i++) {
                    View view = feedbackIssueRowView.getView(mInflater, null, llay_issue, opportunityDetailModelList.get(i));
                    if (view != null) {
                        llay_issue.addView(view);
                    }
                }
            }
        }
    }

    /**
     * All three faces are reset to unselected before one is selected, so at most one shows as
     * selected; an unknown id leaves all unselected and the value unchanged.
     */
    synchronized private void RatingSelected(int resId) {
        img_happy.setImageResource(R.drawable.ic_happy_unselected);
        img_natural.setImageResource(R.drawable.ic_natural_unselected);
        img_unhappy.setImageResource(R.drawable.ic_unhappy_unselected);

        if (resId == R.id.img_happy) {
            img_happy.setImageResource(R.drawable.ic_happy_selected);
            overAllFeedback = "3205";//Happy : 3205, Natural : 3206, Unhappy : 3207
        } else if (resId == R.id.img_natural) {
            img_natural.setImageResource(R.drawable.ic_natural_selected);
            overAllFeedback = "3206";//Happy : 3205, Natural : 3206, Unhappy : 3207
        } else if (resId == R.id.img_unhappy) {
            img_unhappy.setImageResource(R.drawable.ic_unhappy_selected);
            overAllFeedback = "3207";//Happy : 3205, Natural : 3206, Unhappy : 3207
        }
    }

    /**
     * Returns the view that opened the picker, which setPreviewMedia and the remove option read
     * after the dialog and the activity results are done.
     */
    public View getAnchorview_Selected() {
        return anchorview_selected;
    }

    /**
     * The anchor stays set across the gallery or camera round trip and the crop; alertDialog is
     * the picker currently shown, dismissed by each of its buttons.
     */
    private View anchorview_selected = null;
    private AlertDialog alertDialog = null;

    /**
     * Each option first dismisses the picker and then starts its action; isexistingimage only
     * decides whether the remove option is shown.
     */
    private void Image_Picker_Dialog(View view, boolean isexistingimage) {
        anchorview_selected = view;

        AlertDialog.Builder mAlert_Builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View mView = inflater.inflate(R.layout.dialog_gallery_camera_layout, null);
        TextView txt_gallery = mView.findViewById(R.id.txt_gallery);
        txt_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    OpenGallery();
                }
            }
        });
        TextView txt_camera = mView.findViewById(R.id.txt_camera);
        txt_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    OpenCamera();
                }
            }
        });
        TextView txt_remove_image = mView.findViewById(R.id.txt_remove_image);
        // Remove acts only when the anchor is a question's photo view: the icon goes back to the
        // camera box and the question's image model is cleared.
        if (isexistingimage) {
            txt_remove_image.setVisibility(View.VISIBLE);
            txt_remove_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                        if (getAnchorview_Selected().getId() == R.id.img_photo && anchorview_selected instanceof ImageView) {
                            ImageView img_photo = (ImageView) anchorview_selected;
                            try {
                                Glide.with(FeedbackActivity.this).load(R.drawable.ic_camera_box).into(img_photo);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            if (referenceSurveyQuestionModel != null) {
                                referenceSurveyQuestionModel.setLocationImageModel(null);
                            }
                        }
                    }
                }
            });
        } else {
            txt_remove_image.setVisibility(View.GONE);
        }

        TextView txt_cancel = mView.findViewById(R.id.txt_cancel);
        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });
        mAlert_Builder.setView(mView);
        alertDialog = mAlert_Builder.create();
        alertDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside do not close the picker, so it closes through one of its buttons.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * The picked image returns under 9163; with no app to handle the pick, startActivityForResult
     * throws and a toast reports that the gallery is not available.
     */
    private void OpenGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, 9163);
           MyBugfender.Log.d(TAG, "Gallery_Intent");
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.ShowToast(FeedbackActivity.this, getString(R.string.gallery_not_available_message), Toast.LENGTH_LONG, Gravity.TOP, getResources().getDimension(R.dimen.yOffset));
        }
    }

    /**
     * The camera output location, created in OpenCamera and read again when the camera result
     * arrives; it lives only in this field between the two.
     */
    private Uri fileUri;

    /**
     * The camera app writes the full image to a new file in the external cache through a
     * FileProvider URI; the result under 9164 crops from fileUri, not from the result intent.
     */
    private void OpenCamera() {
        try {
            fileUri = getCropedFileDestination(FeedbackActivity.this, IMAGE_PREFIX, IMAGE_EXTENSION);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(intent, 9164);
           MyBugfender.Log.d(TAG, "Camera_Intent");
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.ShowToast(FeedbackActivity.this, getString(R.string.camera_not_available_message), Toast.LENGTH_LONG, Gravity.TOP, getResources().getDimension(R.dimen.yOffset));
        }
    }

    /**
     * Results arrive from the gallery, camera, crop, issue and scene capture screens, and from
     * whatever the location and permission helpers started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

       MyBugfender.Log.d(TAG, getClass().getSimpleName() + " onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);

        // The helpers get every result first, so request codes they use must not collide with the
        // codes handled below.
        if (getLocationUtils != null) {
            getLocationUtils.onActivityResult(requestCode, resultCode, data);
        }
        if (checkPermission != null)
            checkPermission.onActivityResult(requestCode, resultCode, data);

        // Request codes: 9163 is the gallery and 9164 the camera, and both feed beginCrop. The
        // crop screen started there reports under Crop.REQUEST_CROP and is handled for every
        // resultCode, so handleCrop can show errors.
        if (requestCode == 9163 && resultCode == RESULT_OK) {
            if (data != null)
                beginCrop(data.getData());

        } else if (requestCode == 9164 && resultCode == RESULT_OK) {
            beginCrop(fileUri);

        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, data);
        } else if (requestCode == 8001 && resultCode == RESULT_OK) {
            if (data != null) {
                OpportunityDetailModel opportunityDetailModel = (OpportunityDetailModel) data.getSerializableExtra("key_opportunitydetail_model");
                if (opportunityDetailModel != null) {
                    opportunityDetailModelList.add(opportunityDetailModel);
                    setFeedbackIssueListing();
                }
            }
        } else if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            if (data != null) {
                String cameraResponseJson = data.getStringExtra("cameraResponse");
               MyBugfender.Log.d(FeedbackActivity.class.getSimpleName(), "cameraResponseJson: " + cameraResponseJson);
                if (cameraResponseJson != null) {
                    CameraResponse cameraResponse = new Gson().fromJson(cameraResponseJson, CameraResponse.class);
                    if (cameraResponse.success) {
                        putCameraDataIntoDb(cameraResponse, mSelectedSceneType);
                    }
                }
                setSceneAdapter();
            }
        }
    }

    /**
     * Permission results are forwarded to both helpers; the checker then calls isGranted or
     * onStopApp.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
       MyBugfender.Log.d(TAG, "onRequestPermissionsResult requestCode = " + requestCode + " permissions[] = " + permissions + " grantResults[] = " + grantResults);
        if (getLocationUtils != null) {
            getLocationUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        if (checkPermission != null)
            checkPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Besides returning the name, this stores it in filename, so the last name generated (the crop
     * output from getFileUri) is the one later used for the upload part and the question's image
     * metadata.
     */
    private String getUniqueImageName(String prefix, String extension) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        filename = prefix + timeStamp + extension;
        return filename;
    }

    private Uri getCropedFileDestination(Context context, String prefix, String extension) {
        return UriFileUtils.getUriWithFileProvider(context, new File(context.getExternalCacheDir(), getUniqueImageName(prefix, extension)));
    }

    private Uri getFileUri(Context context, String prefex, String extension) {
        return UriFileUtils.getUri(context, getUniqueImageName(prefex, extension));
    }

    /**
     * The crop screen writes its result to a new file from getFileUri and reports back under
     * Crop.REQUEST_CROP with the limits from CROP_DETAIL.
     */
    private void beginCrop(Uri source) {
        Crop.of(source, getFileUri(this, IMAGE_PREFIX, IMAGE_EXTENSION))
                .withAspect(CROP_DETAIL.ASPECT_X, CROP_DETAIL.ASPECT_Y)
                .withMaxSize(CROP_DETAIL.MAX_WIDTH, CROP_DETAIL.MAX_HEIGHT)
                .withImageQuality(CROP_DETAIL.QUALITY)
                .withIsCropEnable(false)//For Crop set true
                .start(this);
    }

    /**
     * A successful crop hands its output URI to setPreviewMedia; a cancelled crop does nothing.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            if (result != null) {
                Uri croppedUri = Crop.getOutput(result);
                setPreviewMedia(croppedUri);
            }
        } else if (resultCode == 404) { // crop error
            CommonUtils.ShowToast(FeedbackActivity.this, Crop.getError(result).getMessage(), Toast.LENGTH_LONG, Gravity.TOP, getResources().getDimension(R.dimen.yOffset));
        }
    }

    /**
     * Shared between the crop result and the upload task: onPreExecute reads both when it builds
     * the multipart body.
     */
    private String filePath = null;
    private String filename = null;

    /**
     * The anchor decides the outcome: the logo uploads as the main image, the add-image button
     * uploads as an extra image, and a question's photo view only shows the image and attaches it
     * to that question; an unresolved path does nothing.
     */
    private void setPreviewMedia(Uri croppedUri) {
        UriFileUtils uriFileUtils = new UriFileUtils(FeedbackActivity.this, croppedUri);
        filePath = uriFileUtils.getFilePath();
        if (!TextUtils.isEmpty(filePath)) {
            if (getAnchorview_Selected() != null) {
                if (getAnchorview_Selected().getId() == R.id.img_locationLogoUrl) {
                    StartUploadLocationImage("true");
                } else if (getAnchorview_Selected().getId() == R.id.llay_addmoreimage) {
                    StartUploadLocationImage("false");
                } else if (getAnchorview_Selected().getId() == R.id.img_photo && anchorview_selected instanceof ImageView) {
                    ImageView img_photo = (ImageView) anchorview_selected;
                    try {
                        Glide.with(FeedbackActivity.this).load(filePath).placeholder(R.drawable.ic_camera_box).into(img_photo);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The question keeps the local path as its image URL and the generated name as
                    // both file name and stored name.
                    LocationImageModel locationImageModel = new LocationImageModel();
                    locationImageModel.setFileExt(IMAGE_EXTENSION);
                    locationImageModel.setFilename(filename);
                    locationImageModel.setLocationImageUrl(filePath);
                    locationImageModel.setStoredFilename(filename);

                    if (referenceSurveyQuestionModel != null) {
                        referenceSurveyQuestionModel.setLocationImageModel(locationImageModel);
                    }
                }
            }
        }
    }

    /**
     * Every dialog from here is shown immediately, can be cancelled with back but not by touching
     * outside, and reports dismissal to onDismiss; code that dismisses it on purpose sets
     * SystemDismiss first so running tasks are not stopped.
     */
    private ProgressDialog getProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(FeedbackActivity.this);
        progressDialog.setMessage(NewFontUtils.getSpannableFont(this, getString(R.string.webservice_loading), "roboto_regular.ttf"));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With the activity as listener, a user cancelling any progress dialog stops all three
        // tasks.
        progressDialog.setOnDismissListener(this);
        progressDialog.show();
        return progressDialog;
    }

    private AsyncTask_UploadLocationImage asyncTask_UploadLocationImage = null;

    /**
     * At most one upload runs at a time, because a new one starts only after the field is cleared;
     * without network nothing starts.
     */
    synchronized private void StartUploadLocationImage(String isMainImage) {
        if (asyncTask_UploadLocationImage == null) {
            if (CommonUtils.CheckNetwork(FeedbackActivity.this, null)) {
                asyncTask_UploadLocationImage = new AsyncTask_UploadLocationImage(isMainImage);
                asyncTask_UploadLocationImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "UploadLocationImage");
            }
        }
    }

    /**
     * The running task is interrupted and the field cleared, so a later upload can start.
     */
    synchronized private void StopUploadLocationImage() {
        if (asyncTask_UploadLocationImage != null && !asyncTask_UploadLocationImage.isCancelled()) {
            asyncTask_UploadLocationImage.cancel(true);
            asyncTask_UploadLocationImage = null;
        }
    }

    /**
     * Shared by all three tasks and reset to false by each onPreExecute; a task sets it to true
     * just before dismissing its own dialog, so onDismiss tells that apart from a user cancel.
     */
    private boolean SystemDismiss = false;

    /**
     * A user cancel stops all three tasks, including the question fetch, which shows no dialog of
     * its own.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (!SystemDismiss) {
           MyBugfender.Log.d(TAG, "onDismiss StopUploadLocationImage");
            StopUploadLocationImage();
            StopSurveyQuestion();
            StopSurveySave();
        }
    }

    /**
     * Uploads the cropped image; for the main image the upload response is the result, while for
     * an extra image a successful upload is followed by a fetch of the location's images, so the
     * strip is redrawn from the server's list.
     */
    private class AsyncTask_UploadLocationImage extends AsyncTask<String, Integer, Object> {
        private ProgressDialog progressDialog = null;
        private MultipartBody.Builder multipartBodyBuilder = null;
        private String jsonResponse = null;
        private String isMainImage = null;

        AsyncTask_UploadLocationImage(String isMainImage) {
            this.isMainImage = isMainImage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SystemDismiss = false;

            progressDialog = getProgressDialog();
            multipartBodyBuilder = new MultipartBody.Builder();
            multipartBodyBuilder.setType(MultipartBody.FORM);
            // The file part is added only when a path was resolved; the token, location id and
            // main-image flag are always sent.
            if (!TextUtils.isEmpty(filePath)) {
                multipartBodyBuilder.addFormDataPart("file", filename, RequestBody.create(MEDIA_TYPE_JPG, new File(filePath)));
            }
            multipartBodyBuilder.addFormDataPart("authToken", mSharedPreferences_Private.getString("sp_authtoken", ""));
            if (locationModel != null) {
                multipartBodyBuilder.addFormDataPart("locationId", "" + locationModel.getLocationId());
            }
            multipartBodyBuilder.addFormDataPart("isMainImage", isMainImage);
        }

        /**
         * Returns null for an empty response, an activity that is finishing or any parse error,
         * which onPostExecute shows as the server-down alert.
         */
        @Override
        protected Object doInBackground(String... params) {
            String response = (new CommonUtils()).OKHTTP_PostConnection(UploadLocationImage.getURIV1(mSharedPreferences_Private.getInt("sp_prefix_index", 0), "upload/locationImage"), multipartBodyBuilder.build());

            if (!TextUtils.isEmpty(response) && !isFinishing()) {
                try {
                    // A no-permission response becomes a failed model with "Token not valid",
                    // which onPostExecute passes to LogoutUtils.isTokenInvaild.
                    if (WebConfig.NoPermission(response)) {
                        UploadLocationImageModel uploadLocationImageModel = new UploadLocationImageModel();
                        uploadLocationImageModel.setSuccess(false);
                        uploadLocationImageModel.setMessage("Token not valid");
                        return uploadLocationImageModel;
                    }

                    JSONObject jsonObject = new JSONObject(response);
                    jsonResponse = jsonObject.toString();

                    Gson gson = new Gson();
                    if (isMainImage.equals("true")) {
                        UploadLocationImageModel uploadLocationImageModel = gson.fromJson(jsonResponse, UploadLocationImageModel.class);

                        return uploadLocationImageModel;
                    } else {
                        // For an extra image, a failed upload is returned as it is and the image
                        // list is fetched only after a successful one.
                        UploadLocationImageModel uploadLocationImageModel = gson.fromJson(jsonResponse, UploadLocationImageModel.class);
                        if (uploadLocationImageModel != null) {
                            if (uploadLocationImageModel.getSuccess()) {
                                FormBody.Builder formBuilder = new FormBody.Builder();
                                formBuilder.add("authToken", mSharedPreferences_Private.getString("sp_authtoken", ""));
                                if (locationModel != null) {
                                    formBuilder.add("LocationId", "" + locationModel.getLocationId());
                                }
                                FormBody formBody = formBuilder.build();
                                String locationimage_response = (new CommonUtils()).OKHTTP_PostConnection(LocationImages.getURIV1(mSharedPreferences_Private.getInt("sp_prefix_index", 0), "location/images"), formBody);

                                // If the image list call returns nothing, the successful upload
                                // model is returned, so onPostExecute draws the strip from the
                                // upload response's images.
                                if (!TextUtils.isEmpty(locationimage_response) && !isFinishing()) {
                                    if (WebConfig.NoPermission(locationimage_response)) {
                                        UploadLocationImageModel uploadLocationImageModel1 = new UploadLocationImageModel();
                                        uploadLocationImageModel1.setSuccess(false);
                                        uploadLocationImageModel1.setMessage("Token not valid");
                                        return uploadLocationImageModel1;
                                    }

                                    JSONObject jsonObject1 = new JSONObject(locationimage_response);
                                    String jsonResponse1 = jsonObject1.toString();

                                    UploadLocationImageModel uploadLocationImageModel1 = gson.fromJson(jsonResponse1, UploadLocationImageModel.class);
                                    return uploadLocationImageModel1;
                                } else {
                                    return uploadLocationImageModel;
                                }
                            } else {
                                return uploadLocationImageModel;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread; the logo shows the local file rather than a server URL, and the
         * extra-image strip uses the images from the response.
         */
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            try {
                if (progressDialog != null) {
                    // Set before dismissing so onDismiss does not treat this as a user cancel and
                    // stop the other tasks.
                    SystemDismiss = true;
                    progressDialog.dismiss();
                }

                if (!isFinishing()) {
                    if (result != null) {
                        if (result instanceof UploadLocationImageModel) {
                            UploadLocationImageModel uploadLocationImageModel = (UploadLocationImageModel) result;
                            if (uploadLocationImageModel.getSuccess()) {
                                if (isMainImage.equals("true")) {
                                    setLocationImageUrl(img_locationLogoUrl, filePath);
                                } else {
                                    setLocationImageListing(uploadLocationImageModel.getLocationImages());
                                }

                               MyBugfender.Log.d(TAG, "UploadLocationImage Parsing Successfully.");
                            } else {
                                if (!LogoutUtils.isTokenInvaild(FeedbackActivity.this, uploadLocationImageModel.getMessage())) {
                                    MyAlertDialog myAlertDialog = new MyAlertDialog(FeedbackActivity.this);
                                    myAlertDialog.setMyAlertDialog(0, null, uploadLocationImageModel.getMessage() + "", true, getString(R.string.alert_OK), false, null, false, null, null);
                                    myAlertDialog.show();
                                }
                            }
                        }
                    } else {
                       MyBugfender.Log.d(TAG, getString(R.string.server_down_message));
                        MyAlertDialog myAlertDialog = new MyAlertDialog(FeedbackActivity.this);
                        myAlertDialog.setMyAlertDialog(R.drawable.ic_network, getString(R.string.server_down_title), getString(R.string.server_down_message), true, getString(R.string.alert_OK), false, null, false, null, null);
                        myAlertDialog.show();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Cleared outside the try, so the next upload can start even after an exception here.
            asyncTask_UploadLocationImage = null;
        }
    }

    /**
     * The survey model shared by the whole screen: filled from the intent or the fetch, changed in
     * place by the question listeners, serialized by the save and returned to an offline caller.
     */
    private SurveyQuestionFeedbackModel surveyQuestionFeedbackModel = null;

    /**
     * One fetch at a time and only with network; called from onCreate, while the dialog of the
     * scene type fetch has its dismiss listener removed so it cannot cancel this task.
     */
    private synchronized void StartSurveyQuestion() {
        if (asyncTask_SurveyQuestion == null) {
            if (CommonUtils.CheckNetwork(FeedbackActivity.this, null)) {
                asyncTask_SurveyQuestion = new AsyncTask_SurveyQuestion();
                asyncTask_SurveyQuestion.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "SurveyQuestion");
            }
        }
    }

    /**
     * Also called from onDismiss and onDestroy; the field is cleared so a later fetch can start.
     */
    private synchronized void StopSurveyQuestion() {
        if (asyncTask_SurveyQuestion != null && !asyncTask_SurveyQuestion.isCancelled()) {
            asyncTask_SurveyQuestion.cancel(true);
            asyncTask_SurveyQuestion = null;
        }
    }

    private AsyncTask_SurveyQuestion asyncTask_SurveyQuestion = null;

    /**
     * Fetches the survey questions for this location; the result replaces
     * surveyQuestionFeedbackModel and the question views are rebuilt from it.
     */
    private class AsyncTask_SurveyQuestion extends AsyncTask<String, String, Object> {
        private RequestBody formBody = null;
        private String jsonResponse = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SystemDismiss = false;

            // The category sent depends on whether the stored login is an employee; the type id is
            // fixed and the location id is added when known.
            String logintype = "";
            if (LogoutUtils.isEmployee(mSharedPreferences_Private)) {
                logintype = "4219";
            } else {
                logintype = "4220";
            }

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("authToken", "" + mSharedPreferences_Private.getString("sp_authtoken", ""));
            formBuilder.add("CategoryId", "" + logintype);
            formBuilder.add("typeId", "4195");
            if (locationModel != null) {
                formBuilder.add("locationId", "" + locationModel.getLocationId());
            }
            formBody = formBuilder.build();
        }

        /**
         * Returns null for an empty response, a finishing activity or any parse error, which
         * onPostExecute shows as the server-down alert.
         */
        @Override
        protected Object doInBackground(String... params) {
            String response = (new CommonUtils()).OKHTTP_PostConnection(SurveyQuestion.getURIV1(mSharedPreferences_Private.getInt("sp_prefix_index", 0), "survey/question"), formBody);

            if (!TextUtils.isEmpty(response) && !isFinishing()) {
                try {
                    if (WebConfig.NoPermission(response)) {
                        SurveyQuestionFeedbackModel surveyQuestionFeedbackModel = new SurveyQuestionFeedbackModel();
                        surveyQuestionFeedbackModel.setSuccess(false);
                        surveyQuestionFeedbackModel.setMessage("Token not valid");
                        return surveyQuestionFeedbackModel;
                    }

                    JSONObject jsonObject = new JSONObject(response);
                    jsonResponse = jsonObject.toString();

                    Gson gson = new Gson();
                    SurveyQuestionFeedbackModel surveyQuestionFeedbackModel = gson.fromJson(jsonResponse, SurveyQuestionFeedbackModel.class);
                    return surveyQuestionFeedbackModel;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread and does nothing once the activity is finishing; the field is
         * cleared at the end so the fetch can run again.
         */
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            try {
                if (!isFinishing()) {
                    if (result != null) {
                        if (result instanceof SurveyQuestionFeedbackModel) {
                            // The model is stored before its success flag is checked, so a failed
                            // response also replaces any model passed in; only a successful one
                            // marks a change and rebuilds the views.
                            surveyQuestionFeedbackModel = (SurveyQuestionFeedbackModel) result;
                            if (surveyQuestionFeedbackModel.getSuccess()) {
                                isChangeHappen = true;

                                setFeedbackCategory();

                               MyBugfender.Log.d(TAG, "SurveyQuestion Parsing Successfully.");
                            } else {
                                if (!LogoutUtils.isTokenInvaild(FeedbackActivity.this, surveyQuestionFeedbackModel.getMessage())) {
                                    MyAlertDialog myAlertDialog = new MyAlertDialog(FeedbackActivity.this);
                                    myAlertDialog.setMyAlertDialog(0, null, surveyQuestionFeedbackModel.getMessage() + "", true, getString(R.string.alert_OK), false, null, false, null, null);
                                    myAlertDialog.show();
                                }
                            }
                        }
                    } else {
                       MyBugfender.Log.d(TAG, getString(R.string.server_down_message));
                        MyAlertDialog myAlertDialog = new MyAlertDialog(FeedbackActivity.this);
                        myAlertDialog.setMyAlertDialog(R.drawable.ic_network, getString(R.string.server_down_title), getString(R.string.server_down_message), true, getString(R.string.alert_OK), false, null, false, null, null);
                        myAlertDialog.show();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            asyncTask_SurveyQuestion = null;
        }
    }

    /**
     * Holds the heading and the question container of one category row.
     */
    private class GiveYourFeedbackContainerViewHolder {
        TextView txt_questioncategory = null;
        LinearLayout llay_give_your_feedback_container = null;

        GiveYourFeedbackContainerViewHolder(View view) {
            txt_questioncategory = (TextView) view.findViewById(R.id.txt_questioncategory);
            llay_give_your_feedback_container = (LinearLayout) view.findViewById(R.id.llay_give_your_feedback_container);
        }
    }

    /**
     * Holds every control one question row can show; setFeedbackCategory decides which of them are
     * visible.
     */
    private class GiveYourFeedbackItemViewHolder {
        TextView txt_surveyQuestion = null;
        LinearLayout llay_yes_no_input_question = null;
        EditText edt_customText = null;
        ImageView img_photo = null;
        LinearLayout llay_switch_yesno = null;
        Switch switch_yesno = null;
        LinearLayout llay_mcq_question = null;
        ToggleButtonGroupTableLayout radGroup1 = null;
        RadioButton rbAns1 = null;
        RadioButton rbAns2 = null;
        RadioButton rbAns3 = null;
        RadioButton rbAns4 = null;
        HorizontalScrollView hsview_productImages = null;
        LinearLayout llay_productImages_container = null;

        GiveYourFeedbackItemViewHolder(View view) {
            txt_surveyQuestion = (TextView) view.findViewById(R.id.txt_surveyQuestion);
            llay_yes_no_input_question = (LinearLayout) view.findViewById(R.id.llay_yes_no_input_question);
            edt_customText = (EditText) view.findViewById(R.id.edt_customText);
            img_photo = (ImageView) view.findViewById(R.id.img_photo);
            llay_switch_yesno = (LinearLayout) view.findViewById(R.id.llay_switch_yesno);
            switch_yesno = (Switch) view.findViewById(R.id.switch_yesno);
            // The switch shows "Yes" and "No", matching the strings its listener writes as the
            // answer.
            switch_yesno.setTextOn("Yes");
            switch_yesno.setTextOff("No");
            llay_mcq_question = (LinearLayout) view.findViewById(R.id.llay_mcq_question);
            radGroup1 = (ToggleButtonGroupTableLayout) view.findViewById(R.id.radGroup1);
            rbAns1 = (RadioButton) view.findViewById(R.id.rbAns1);
            rbAns2 = (RadioButton) view.findViewById(R.id.rbAns2);
            rbAns3 = (RadioButton) view.findViewById(R.id.rbAns3);
            rbAns4 = (RadioButton) view.findViewById(R.id.rbAns4);
            hsview_productImages = (HorizontalScrollView) view.findViewById(R.id.hsview_productImages);
            llay_productImages_container = (LinearLayout) view.findViewById(R.id.llay_productImages_container);
        }
    }

    /**
     * Wraps each product image URL in a location image model and shows them in a row; an empty
     * list hides the container, while a null list only clears it.
     */
    private void setProductImages(GiveYourFeedbackItemViewHolder giveYourFeedbackItemViewHolder, List<String> productImages) {
        if (giveYourFeedbackItemViewHolder.llay_productImages_container != null) {
            giveYourFeedbackItemViewHolder.llay_productImages_container.removeAllViews();
            if (productImages != null) {
                List<LocationImageModel> locationImageModels = new ArrayList<LocationImageModel>();
                for (int i = 0; i < productImages.size(); i++) {
                    LocationImageModel locationImageModel = new LocationImageModel();
                    locationImageModel.setLocationImageUrl(productImages.get(i));
                    locationImageModels.add(locationImageModel);
                }

                if (locationImageModels.size() > 0) {
                    giveYourFeedbackItemViewHolder.llay_productImages_container.setVisibility(View.VISIBLE);

                    LocationImageRowView imageRowView = new LocationImageRowView(this, false, false);

                    LayoutInflater mInflater = LayoutInflater.from(this);
                    for (int i = 0; i < locationImageModels.size(); i++) {
                        View view = imageRowView.getView(mInflater, null, giveYourFeedbackItemViewHolder.llay_productImages_container, locationImageModels, i);
                        if (view != null) {
                            giveYourFeedbackItemViewHolder.llay_productImages_container.addView(view);
                        }
                    }
                } else {
                    giveYourFeedbackItemViewHolder.llay_productImages_container.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Rebuilds the whole question area on each call: one container per category and one row per
     * question, with listeners that write answers straight into the question models, so the save
     * reads answers from the model and not from the views.
     */
    private void setFeedbackCategory() {
        if (surveyQuestionFeedbackModel != null && surveyQuestionFeedbackModel.getSurveyQuestionCategoryModel() != null) {
            LayoutInflater inflater = LayoutInflater.from(FeedbackActivity.this);
            if (llay_give_your_feedback != null) {
                llay_give_your_feedback.removeAllViews();

                for (int i = 0; i < surveyQuestionFeedbackModel.getSurveyQuestionCategoryModel().size(); i++) {
                    // Inflating with attachToRoot false and adding the view afterwards lets the
                    // category's questions be filled in first.
                    View view = inflater.inflate(R.layout.row_give_your_feedback_container, llay_give_your_feedback, false);
                    GiveYourFeedbackContainerViewHolder giveYourFeedbackContainerViewHolder = new GiveYourFeedbackContainerViewHolder(view);
                    SurveyQuestionCategoryModel surveyQuestionCategoryModel = surveyQuestionFeedbackModel.getSurveyQuestionCategoryModel().get(i);
                    if (surveyQuestionCategoryModel != null) {
                        TextViewUtils.setText(giveYourFeedbackContainerViewHolder.txt_questioncategory, surveyQuestionCategoryModel.getQuestionCategory());
                        List<SurveyQuestionModel> surveyQuestionModels = surveyQuestionCategoryModel.getSurveyQuestion();
                        if (surveyQuestionModels != null) {
                            for (int j = 0; j < surveyQuestionModels.size(); j++) {
                                View itemview = inflater.inflate(R.layout.row_give_your_feedback_item, giveYourFeedbackContainerViewHolder.llay_give_your_feedback_container, false);
                                final GiveYourFeedbackItemViewHolder giveYourFeedbackItemViewHolder = new GiveYourFeedbackItemViewHolder(itemview);

                                final SurveyQuestionModel surveyQuestionModel = surveyQuestionModels.get(j);
                                if (surveyQuestionModel != null) {
                                    // Each question with a survey type overwrites the field, so
                                    // the last such question in the last category decides the type
                                    // that is saved.
                                    if (surveyQuestionModel.getSurveyTypeId() != null) {
                                        surveyTypeId = surveyQuestionModel.getSurveyTypeId();
                                    }

                                    TextViewUtils.setText(giveYourFeedbackItemViewHolder.txt_surveyQuestion, surveyQuestionModel.getSurveyQuestion());

                                    if (!TextUtils.isEmpty(surveyQuestionModel.getOptions())) {
                                        // Exactly "Yes,No", ignoring case, gives a switch; any
                                        // other non-empty option text gives the four radio
                                        // buttons; no options at all gives the free-text form.
                                        if (surveyQuestionModel.getOptions().equalsIgnoreCase("Yes,No")) {
                                            giveYourFeedbackItemViewHolder.llay_yes_no_input_question.setVisibility(View.VISIBLE);
                                            giveYourFeedbackItemViewHolder.llay_mcq_question.setVisibility(View.GONE);
                                            giveYourFeedbackItemViewHolder.edt_customText.setVisibility(View.GONE);
                                            giveYourFeedbackItemViewHolder.llay_switch_yesno.setVisibility(View.VISIBLE);
                                            giveYourFeedbackItemViewHolder.switch_yesno.setVisibility(View.VISIBLE);

                                            // The answer is set to "No" while the views are built,
                                            // so a switch left untouched saves as "No".
                                            surveyQuestionModel.setResponse("No");
                                            giveYourFeedbackItemViewHolder.switch_yesno.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                @Override
                                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                    if (isChecked) {
                                                        surveyQuestionModel.setResponse("Yes");
                                                    } else {
                                                        surveyQuestionModel.setResponse("No");
                                                    }
                                                }
                                            });

                                            int imagecnt = 0;
                                            if (surveyQuestionModel.getProductImages() != null) {
                                                imagecnt = surveyQuestionModel.getProductImages().size();
                                            }

                                            // The photo button appears only when the question
                                            // allows a photo and has no product images, e.g. photo
                                            // allowed with two product images still shows no
                                            // button.
                                            if (surveyQuestionModel.getPhoto() && imagecnt <= 0) {
                                                giveYourFeedbackItemViewHolder.img_photo.setVisibility(View.VISIBLE);
                                                giveYourFeedbackItemViewHolder.img_photo.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        referenceSurveyQuestionModel = surveyQuestionModel;
                                                        Image_Picker_Dialog(v, surveyQuestionModel.getLocationImageModel() != null);
                                                    }
                                                });
                                            } else {
                                                giveYourFeedbackItemViewHolder.img_photo.setVisibility(View.GONE);
                                            }

                                        } else {
                                            giveYourFeedbackItemViewHolder.llay_yes_no_input_question.setVisibility(View.GONE);
                                            giveYourFeedbackItemViewHolder.llay_mcq_question.setVisibility(View.VISIBLE);

                                            // A fresh list per question, captured by the four
                                            // listeners below.
                                            final ArrayList<String> arrayOption = new ArrayList<>();

                                            String strOptions = surveyQuestionModel.getOptions();
                                            if (!TextUtils.isEmpty(strOptions)) {
                                                // StringTokenizer drops empty tokens, so "A,,B,C,D"
                                                // yields four options and "A,B,C" yields three.
                                                StringTokenizer st = new StringTokenizer(strOptions, ",");
                                                while (st.hasMoreElements()) {
                                                    arrayOption.add(st.nextElement().toString());
                                                }
                                            }

                                            // Only exactly four options wire the buttons; with
                                            // three or five the buttons keep their layout text,
                                            // get no listener, and the answer is never set.
                                            if (arrayOption.size() == 4) {
                                                giveYourFeedbackItemViewHolder.rbAns1.setText(arrayOption.get(0));
                                                giveYourFeedbackItemViewHolder.rbAns1.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // The click goes to the group view before the
                                                        // matching option text is saved as the answer.
                                                        giveYourFeedbackItemViewHolder.radGroup1.onClick(v);
                                                        surveyQuestionModel.setResponse(arrayOption.get(0) + "");
                                                    }
                                                });
                                                giveYourFeedbackItemViewHolder.rbAns2.setText(arrayOption.get(1));
                                                giveYourFeedbackItemViewHolder.rbAns2.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        giveYourFeedbackItemViewHolder.radGroup1.onClick(v);
                                                        surveyQuestionModel.setResponse(arrayOption.get(1) + "");
                                                    }
                                                });
                                                giveYourFeedbackItemViewHolder.rbAns3.setText(arrayOption.get(2));
                                                giveYourFeedbackItemViewHolder.rbAns3.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        giveYourFeedbackItemViewHolder.radGroup1.onClick(v);
                                                        surveyQuestionModel.setResponse(arrayOption.get(2) + "");
                                                    }
                                                });
                                                giveYourFeedbackItemViewHolder.rbAns4.setText(arrayOption.get(3));
                                                giveYourFeedbackItemViewHolder.rbAns4.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        giveYourFeedbackItemViewHolder.radGroup1.onClick(v);
                                                        surveyQuestionModel.setResponse(arrayOption.get(3) + "");
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        // With no options the switch is hidden; the text box and
                                        // photo button show only when custom text is allowed.
                                        giveYourFeedbackItemViewHolder.llay_yes_no_input_question.setVisibility(View.VISIBLE);
                                        giveYourFeedbackItemViewHolder.llay_mcq_question.setVisibility(View.GONE);
                                        giveYourFeedbackItemViewHolder.llay_switch_yesno.setVisibility(View.GONE);
                                        giveYourFeedbackItemViewHolder.switch_yesno.setVisibility(View.GONE);

                                        if (surveyQuestionModel.getCustomText()) {
                                            giveYourFeedbackItemViewHolder.edt_customText.setVisibility(View.VISIBLE);
                                            giveYourFeedbackItemViewHolder.edt_customText.addTextChangedListener(new TextWatcher() {
                                                @Override
                                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                }

                                                @Override
                                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                                }

                                                @Override
                                                public void afterTextChanged(Editable s) {
                                                    // The answer follows every edit, and clearing the
                                                    // box stores an empty string.
                                                    if (!TextUtils.isEmpty(s)) {
                                                        surveyQuestionModel.setResponse(s.toString() + "");
                                                    } else {
                                                        surveyQuestionModel.setResponse("");
                                                    }
                                                }
                                            });
                                            giveYourFeedbackItemViewHolder.img_photo.setVisibility(View.VISIBLE);
                                            giveYourFeedbackItemViewHolder.img_photo.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    referenceSurveyQuestionModel = surveyQuestionModel;
                                                    Image_Picker_Dialog(v, surveyQuestionModel.getLocationImageModel() != null);
                                                }
                                            });
                                        } else {
                                            giveYourFeedbackItemViewHolder.edt_customText.setVisibility(View.GONE);
                                            giveYourFeedbackItemViewHolder.img_photo.setVisibility(View.GONE);
                                        }
                                    }

                                    setProductImages(giveYourFeedbackItemViewHolder, surveyQuestionModel.getProductImages());
                                }
                                giveYourFeedbackContainerViewHolder.llay_give_your_feedback_container.addView(itemview);
                            }
                        }
                    }
                    llay_give_your_feedback.addView(view);
                }
            }
        }
    }

    /**
     * Saves locally without a network check, so a survey can be submitted offline; one save runs
     * at a time.
     */
    private AsyncTask_SurveySave asyncTask_SurveySave = null;

    synchronized private void StartSurveySave() {
        if (asyncTask_SurveySave == null) {
            asyncTask_SurveySave = new AsyncTask_SurveySave();
            asyncTask_SurveySave.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "SurveySave");
        }
    }

    synchronized private void StopSurveySave() {
        if (asyncTask_SurveySave != null && !asyncTask_SurveySave.isCancelled()) {
            asyncTask_SurveySave.cancel(true);
            asyncTask_SurveySave = null;
        }
    }

    /**
     * Assembles the survey JSON on a background thread and stores it as a FeedbackDataModel with
     * the current time and stored user name; any exception returns false and shows an alert
     * instead of finishing.
     */
    private class AsyncTask_SurveySave extends AsyncTask<String, Integer, Boolean> implements MyAlertDialog.OnAlertActivityListener {
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SystemDismiss = false;
            progressDialog = getProgressDialog();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                JSONArray AttachmentJsonArray = new JSONArray();
                if (locationModel != null) {
                    jsonObject.put("locationId", "" + locationModel.getLocationId());
                }
                // Coordinates are sent as text only when location tracking has started and has a
                // fix.
                if (getLocationUtils != null && getLocationUtils.isLocationAvailable()) {
                    jsonObject.put("latitude", "" + getLocationUtils.getLatitudeText());
                    jsonObject.put("longitude", "" + getLocationUtils.getLongitudeText());
                }
                // surveyTypeId and the time are written before the helper fills the question
                // answers and attachments into the same object and array.
                jsonObject.put("surveyTypeId", surveyTypeId + "");
                jsonObject.put("surveyDateTime", DateUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", new Date()));

                //Set SurveyQuestionModel
                SurveySave.setSurveyDetailJsonandFile(getApplicationContext(), jsonObject, AttachmentJsonArray, surveyQuestionFeedbackModel);

                //Set Rating Happy or Natural or Unhappy
                jsonObject.put("overAllFeedback", overAllFeedback);

                //Set OpportunityDetailModelList
                SurveySave.setOpportunityDetailJsonandFile(getApplicationContext(), jsonObject, AttachmentJsonArray, opportunityDetailModelList);

                // The QR search flag is sent as a string and the capture time in the same
                // millisecond format as the survey time; the attachment array gathered by both
                // helpers is added last.
                jsonObject.put("QRCodeSearch", String.valueOf(QRCodeSearch));
                jsonObject.put("QRCodeCaptureTime", DateUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", new Date(QRCodeCaptureTime)));
                jsonObject.put("ImageFile_List", AttachmentJsonArray);

                // The whole survey is kept as one JSON string, stamped with the save time in
                // milliseconds.
                FeedbackDataModel feedbackDataModel = new FeedbackDataModel();
                feedbackDataModel.setJSONResponse(jsonObject.toString());
                feedbackDataModel.setTimeStamp(String.valueOf(System.currentTimeMillis()));
                feedbackDataModel.setUserId(mSharedPreferences_Private.getString("sp_username", ""));
                feedbackDataModel.save(getApplicationContext());

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (progressDialog != null) {
                    SystemDismiss = true;
                    progressDialog.dismiss();
                }

                if (!isFinishing()) {
                    // Only a successful save finishes the screen; on failure the user stays with
                    // the answers still entered.
                    if (result) {
                        showToast("SurveySave Successfully");

                        CommonUtils.CheckNetworkNoMessage(getApplicationContext());
                       MyBugfender.Log.d(TAG, "SurveySave in Database Successfully.");

                        onFeedBackFinish();
                    } else {
                        MyAlertDialog myAlertDialog = new MyAlertDialog(FeedbackActivity.this);
                        myAlertDialog.setMyAlertDialog(0, null, "SurveySave Time Exception Occurred.", true, getString(R.string.alert_OK), false, null, false, null, null);
                        myAlertDialog.show();

                       MyBugfender.Log.d(TAG, "SurveySave Time Exception Occurred.");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            asyncTask_SurveySave = null;
        }

        /**
         * Both handlers finish the screen only when the alert reports a system dismissal.
         */
        @Override
        public void onPositiveClick(boolean systemdismiss, Object e) {
            if (systemdismiss) {
                onFeedBackFinish();
            }
        }

        @Override
        public void onBackPressedAlert(boolean systemdismiss, Object e) {
            if (systemdismiss) {
                onFeedBackFinish();
            }
        }

        @Override
        public void onNegativeClick(Object e) {

        }
    }

    /**
     * Shuts down everything this screen started: broadcast receiver, polling timer, tagged network
     * requests, the add-scene dialog, location tracking and the three tasks.
     */
    @Override
    protected void onDestroy() {
        // The receiver is removed first, so no late upload broadcast reaches a screen being torn
        // down.
        unRegisterLocationBroadCastReceiver();
        super.onDestroy();

        if (mTimer != null) {
            mTimer.cancel();
        }

        // Cancels every request tagged with the simple class name, which covers the scene type and
        // scene result calls.
        VolleyHelper.getInstance(this).getRequestQueue().cancelAll(FeedbackActivity.class.getSimpleName());

        // A dialog still showing when its activity is destroyed leaks its window.
        if (mDialogAddScene != null && mDialogAddScene.isShowing())
            mDialogAddScene.dismiss();
        if (getLocationUtils != null) {
            getLocationUtils.onDestroy();
        }

        StopUploadLocationImage();
        StopSurveyQuestion();
        StopSurveySave();
    }

    private void unRegisterLocationBroadCastReceiver() {
        if (mLocalBroadcastManager != null)
            mLocalBroadcastManager.unregisterReceiver(mLocalBroadCastReceiver);
    }

    /**
     * Null or empty messages are skipped, e.g. a VolleyError without a message.
     */
    private void showToast(String msg) {
        if (!TextUtils.isEmpty(msg))
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends an intent with only the action and no extras; the actions sent here are not in this
     * activity's own filter, so its receiver does not get them.
     */
    private void sendLocalBroadCast(String actionType) {
        Log.i(TAG, "sendLocalBroadCast: " + actionType);
        Intent localIntent = new Intent(actionType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * Creates the timer on the first capture only; later calls do nothing because mTimer is set,
     * and it runs until onDestroy cancels it.
     */
    private void scheduleSceneResultAPI() {
        if (mTimer == null) {
           MyBugfender.Log.d(TAG, "scheduleSceneResultAPI");
            mTimer = new Timer();

            TimerTask mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer's background thread; each unprocessed scene keeps its
                    // current message or gets the default one, and its result is requested again.
                    if (mSceneList != null && !mSceneList.isEmpty()) {
                        for (final SceneItem sceneItem : mSceneList) {
                            if (!sceneItem.processed) {
                                if (mNotProcessedSceneHashMap.get(sceneItem) != null)
                                    mNotProcessedSceneHashMap.put(sceneItem, mNotProcessedSceneHashMap.get(sceneItem));
                                else
                                    mNotProcessedSceneHashMap.put(sceneItem, getString(R.string.default_image_upload_msg));
                                getSceneResult(sceneItem);
                            }
                        }
                    }
                }
            };

            // No initial delay, so the first check runs at once and then every 5000 ms; processed
            // scenes are skipped, so with all scenes processed a run does nothing.
            mTimer.schedule(mTimerTask, 0, 5000);
        }
    }

    /**
     * Synchronized on the activity, so a call from the timer thread and a UI-thread call such as
     * notifyImageUploaded do not overlap.
     */
    synchronized private void getSceneResult(final SceneItem sceneItem) {
        if (!TextUtils.isEmpty(sceneItem.sceneUid)) {
           MyBugfender.Log.d(TAG, "getSceneResult : " + sceneItem.sceneUid);
            if (Utils.isNetworkAvailable(this)) {
                SceneManager.getSceneResult(this, FeedbackActivity.class.getSimpleName(), sceneItem.sceneUid, mSessionId, new Response.Listener<SceneResult>() {
                    @Override
                    public void onResponse(SceneResult response) {
                        if (response != null) {
                            // A scene stays unprocessed unless the status is true and facings are
                            // present; its message then comes from the top-level message, else the
                            // data message, else the default text.
                            if (!response.status || response.data == null || response.data.facings == null) {
                                if (response.message != null)
                                    mNotProcessedSceneHashMap.put(sceneItem, response.message);
                                else if (response.data != null && response.data.message != null)
                                    mNotProcessedSceneHashMap.put(sceneItem, response.data.message);
                                else
                                    mNotProcessedSceneHashMap.put(sceneItem, getString(R.string.default_image_upload_msg));
                            } else {
                                // The adapter shows "Processed", the map entry goes and the flag
                                // is set, so later timer runs skip the scene and taps open its
                                // details.
                                notifyImageUploaded(sceneItem.sceneUid, mSessionId, "Processed");
                                mNotProcessedSceneHashMap.remove(sceneItem);
                                sceneItem.processed = true;
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    // Errors change nothing; the scene stays in the map and the next timer run
                    // asks again.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
            } else {
               MyBugfender.Log.d(TAG, "No Internet Connection");
            }
        }
    }
}
