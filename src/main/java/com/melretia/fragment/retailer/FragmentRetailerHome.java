/*
 * Runs the retailer home screen: a profile header with name, points, badge and rank, a
 * leaderboard, a row of out-of-stock products, the active promotion's redemption figures, and
 * actions to change the photo or name and to redeem a scanned QR code. reloadData first paints the
 * stored login model, then starts the user-home task. That task's onPostExecute starts the
 * leaderboard task, whose onPostExecute starts the out-of-stock task, while the promotion request
 * runs beside this chain through Volley. Each task sits in a field that blocks a second start
 * until its own onPostExecute clears it. A new photo goes from picker to gallery or camera, then
 * to cropping, then to the update task, which writes the edited login model back to shared
 * preferences.
 */
package com.melretia.fragment.retailer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.bugfender.MyBugfender;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melretia.net.VolleyHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melretia.activity.HomeActivity;
import com.melretia.activity.PromotionDetailActivity;
import com.melretia.activity.R;
import com.melretia.model.UserLoginModel;
import com.melretia.model.UserUpdateModel;
import com.melretia.modelretailer.leaderboard.LeaderBoardModel;
import com.melretia.modelretailer.leaderboard.LeaderData;
import com.melretia.modelretailer.oossku.OosSkuDetailModel;
import com.melretia.modelretailer.oossku.OutOfStockModel;
import com.melretia.modelretailer.oossku.StockDetailModel;
import com.melretia.utility.CommonUtils;
import com.melretia.utility.GsonParserUtils;
import com.melretia.utility.LogoutUtils;
import com.melretia.utility.NewFontUtils;
import com.melretia.utility.MyAlertDialog;
import com.melretia.utility.SimplePieChart;
import com.melretia.utility.TextViewUtils;
import com.melretia.utility.UriFileUtils;
import com.melretia.validator.BlankValidator;
import com.melretia.viewgeneratorretailer.LeaderboardRowView;
import com.melretia.viewgeneratorretailer.OOSSkuRowView;
import com.melretia.webservice.UserHome;
import com.melretia.webservice.UserUpdate;
import com.melretia.webservice.WebConfig;
import com.melretia.webserviceretailer.InfoGetLeaderBoard;
import com.melretia.webserviceretailer.OosSkuDetail;
import com.font.FontUtils;
import com.google.gson.Gson;
import com.google.zxing.client.android.CaptureActivity;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every tappable view in the layout and as the dismiss listener of
 * the progress dialogs, so that a dialog the user cancels can stop the requests behind it.
 */
public class FragmentRetailerHome extends Fragment implements OnClickListener, DialogInterface.OnDismissListener {
    /**
     * Joined with a second-precision timestamp in getUniqueImageName, so every camera and crop
     * file is named IMG_ followed by the stamp and .jpg.
     */
    public static final String IMAGE_PREFIX = "IMG_";
    public static final String IMAGE_EXTENSION = ".jpg";
    /**
     * Request code of the QR scanner. It must differ from the gallery code 9163, the camera code
     * 9164 and Crop.REQUEST_CROP, because onActivityResult picks its branch by this number alone.
     */
    private static final int SCANNER_REQUEST = 5;
    private static final String TAG = FragmentRetailerHome.class.getName();
    /**
     * Content type given to the image file part that AsyncTask_UserUpdate adds to its multipart
     * body.
     */
    private static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");
    /**
     * Holds the auth token, the URL prefix index, the outlet id and the serialized login model
     * under sp_userlogin_response. Every request in this class reads its token from here rather
     * than from userLoginModel.
     */
    private SharedPreferences mSharedPreferences_Private = null;
    private RelativeLayout rlay_refresh_container = null;
    private RelativeLayout rlay_header_bg_container = null;
    private ImageView img_refresh = null;
    private ImageView img_RetailerBannerAds = null;
    private LinearLayout llay_leaderboard_container = null;
    private LinearLayout llay_chilled_oss_sku_in_cooler_container = null;
    private HorizontalScrollView hsview_addmoreimage_parentcontainer = null;
    private ImageView img_next_arrow = null;
    private RelativeLayout img_qrcode_scan;
    private LinearLayout llay_header_container = null;
    private ImageView img_background = null;
    private ImageView img_add_your_photo = null;
    private TextView txt_user_name = null;
    private ImageView img_edit = null;
    private TextView txt_coin_count = null;
    private ImageView img_bronz_level = null;
    private TextView txt_bronz_level = null;
    private ImageView img_rank_level = null;
    private TextView txt_rank_level = null;
    /**
     * In-memory profile shown in the header. It is loaded from storage in onCreate, replaced
     * wholesale by a successful home response, and edited in place by a successful update. While
     * it is null, reloadData does nothing and the photo picker cannot open.
     */
    private UserLoginModel userLoginModel = null;
    private Typeface medium = null;
    private Typeface regular = null;
    private BlankValidator blankValidator = null;
    /**
     * Filled in onActivityCreated and used for the header margins. On versions before KitKat the
     * layout listeners overwrite it with 0, so any later reader sees 0 there.
     */
    private int StatusBarHeight = 0;
    /**
     * Cached host activity, filled by onAttach or by the first getFragmentActivity call and never
     * cleared afterwards.
     */
    private Activity activity = null;
    /**
     * Each task field is non-null only while its task runs. The matching Start method refuses to
     * create a second task while it is set, and the task clears it at the end of its own
     * onPostExecute.
     */
    private AsyncTask_OosSkuDetail asyncTask_OosSkuDetail = null;
    private AsyncTask_InfoGetLeaderBoard asyncTask_InfoGetLeaderBoard = null;
    private AsyncTask_UserUpdate asyncTask_UserUpdate = null;
    /**
     * False while a task that owns a progress dialog is running, and set to true just before that
     * task dismisses its own dialog. onDismiss reads it to tell a finished task apart from a user
     * cancel. The home and update tasks share this one flag.
     */
    private boolean SystemDismiss = false;
    private AsyncTask_UserHome asyncTask_UserHome = null;
    /**
     * Target URI that OpenCamera hands to the camera app. onActivityResult reads this field for
     * the camera branch, because with EXTRA_OUTPUT the picture is written to that URI rather than
     * returned in the result intent.
     */
    private Uri fileUri;
    /**
     * File-system path of the cropped image, set by setPreviewMedia. The update task reads it
     * twice: to attach the file to the request and, after success, as the new profile image value.
     */
    private String filePath = null;
    /**
     * Name produced by the most recent getUniqueImageName call. beginCrop calls it after
     * OpenCamera does, so by upload time it names the crop output, and it is sent as the file
     * part's name.
     */
    private String filename = null;
    /**
     * View that opened the image picker. The remove action and the crop result only start an
     * upload when this is img_add_your_photo.
     */
    private View anchorview_selected = null;
    /**
     * Image picker dialog. Its buttons dismiss it through this field; the name dialog keeps its
     * own local dialog and does not touch this field.
     */
    private AlertDialog alertDialog = null;
    private TextView tv_detail_title, tv_created_date,
            tv_total_redeem, tv_counted_redeem, mPromoActivatedDateTextView, tv_chart_value;
    private SimplePieChart redeemed_chart;
    private String urlGetActivePromotion;
    /**
     * Progress dialog of the promotion list request. It is replaced on every
     * getPromotionListFromUrl call, and the response callbacks dismiss whatever dialog the field
     * holds at that moment.
     */
    private ProgressDialog mDialog;
    private RelativeLayout rl_activated_promotion, rl_my_cooler;

    public FragmentRetailerHome() {
        super();
    }

    /**
     * Attaches the bundle only when one is given, so a null argument leaves getArguments()
     * returning null.
     */
    public static FragmentRetailerHome newInstance(Bundle args) {
        FragmentRetailerHome fragment = new FragmentRetailerHome();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Runs before any view exists, so it loads only non-view state: the two fonts, the private
     * preferences, the stored login model and the blank-field validator. A login model that fails
     * to load leaves userLoginModel null, which makes reloadData a no-op.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyBugfender.Log.d(TAG, "onCreate " + getClass().getSimpleName());

        medium = FontUtils.getFont(getFragmentActivity(), "Roboto_Medium.ttf");
        regular = FontUtils.getFont(getFragmentActivity(), "Roboto_Regular.ttf");
        mSharedPreferences_Private = getFragmentActivity().getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);
        userLoginModel = GsonParserUtils.getUserLoginModel(getFragmentActivity());
        blankValidator = new BlankValidator(getFragmentActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MyBugfender.Log.d(TAG, "onCreateView " + getClass().getSimpleName());

        View rootView = inflater.inflate(R.layout.fragment_retailer_home, container, false);

        rlay_header_bg_container = (RelativeLayout) rootView.findViewById(R.id.rlay_header_bg_container);

        rlay_refresh_container = (RelativeLayout) rootView.findViewById(R.id.rlay_refresh_container);
        img_refresh = (ImageView) rootView.findViewById(R.id.img_refresh);
        img_refresh.setOnClickListener(this);

        RelativeLayout rlay_uploadData = (RelativeLayout) rootView.findViewById(R.id.rlay_uploadData);
        rlay_uploadData.setOnClickListener(this);
        TextView txt_uploadData = (TextView) rootView.findViewById(R.id.txt_uploadData);
        txt_uploadData.setTypeface(regular);

        RelativeLayout rlay_coolerimage = (RelativeLayout) rootView.findViewById(R.id.rlay_coolerimage);
        rlay_coolerimage.setOnClickListener(this);
        TextView txt_coolerimage = (TextView) rootView.findViewById(R.id.txt_coolerimage);
        txt_coolerimage.setTypeface(regular);

        img_RetailerBannerAds = (ImageView) rootView.findViewById(R.id.img_RetailerBannerAds);

        img_qrcode_scan = (RelativeLayout) rootView.findViewById(R.id.img_qrcode_scan);
        img_qrcode_scan.setOnClickListener(this);

        llay_leaderboard_container = (LinearLayout) rootView.findViewById(R.id.llay_leaderboard_container);

        TextView txt_chilled_oos_sku_in_cooler = (TextView) rootView.findViewById(R.id.txt_chilled_oos_sku_in_cooler);
        txt_chilled_oos_sku_in_cooler.setTypeface(medium);

        LinearLayout llay_oss_order = (LinearLayout) rootView.findViewById(R.id.llay_oss_order);
        llay_oss_order.setOnClickListener(this);
        TextView txt_oos_order = (TextView) rootView.findViewById(R.id.txt_oos_order);
        txt_oos_order.setTypeface(medium);

        hsview_addmoreimage_parentcontainer = (HorizontalScrollView) rootView.findViewById(R.id.hsview_addmoreimage_parentcontainer);
        llay_chilled_oss_sku_in_cooler_container = (LinearLayout) rootView.findViewById(R.id.llay_chilled_oss_sku_in_cooler_container);
        img_next_arrow = (ImageView) rootView.findViewById(R.id.img_next_arrow);
        img_next_arrow.setOnClickListener(this);

        llay_header_container = (LinearLayout) rootView.findViewById(R.id.llay_header_container);

        img_background = (ImageView) rootView.findViewById(R.id.img_background);
        img_add_your_photo = (ImageView) rootView.findViewById(R.id.img_add_your_photo);
        img_add_your_photo.setOnClickListener(this);

        txt_user_name = (TextView) rootView.findViewById(R.id.txt_user_name);
        txt_user_name.setTypeface(medium);
        img_edit = (ImageView) rootView.findViewById(R.id.img_edit);
        img_edit.setOnClickListener(this);

        LinearLayout llay_achievement_level_container = (LinearLayout) rootView.findViewById(R.id.llay_achievement_level_container);
        llay_achievement_level_container.setOnClickListener(this);
        txt_coin_count = (TextView) rootView.findViewById(R.id.txt_coin_count);
        txt_coin_count.setTypeface(medium);

        img_bronz_level = (ImageView) rootView.findViewById(R.id.img_bronz_level);
        txt_bronz_level = (TextView) rootView.findViewById(R.id.txt_bronz_level);
        txt_bronz_level.setTypeface(medium);

        img_rank_level = (ImageView) rootView.findViewById(R.id.img_rank_level);
        txt_rank_level = (TextView) rootView.findViewById(R.id.txt_rank_level);
        txt_rank_level.setTypeface(medium);

        // These lookups use the generic findViewById, so the result is cast to the field type
        // without an explicit cast.
        tv_detail_title = rootView.findViewById(R.id.tv_detail_title);
        tv_created_date = rootView.findViewById(R.id.tv_created_date);
        tv_total_redeem =rootView.findViewById(R.id.tv_total_redeem);
        tv_counted_redeem = rootView.findViewById(R.id.tv_counted_redeem);
        tv_chart_value = rootView.findViewById(R.id.tv_chart_value);
        rl_activated_promotion =   rootView.findViewById(R.id.rl_activated_promotion);
        rl_my_cooler=   rootView.findViewById(R.id.rl_my_cooler);
        rl_my_cooler.setOnClickListener(this);
        redeemed_chart =rootView. findViewById(R.id.redeemed_chart);
        mPromoActivatedDateTextView = rootView.findViewById(R.id.tv_activated_date);
        return rootView;
    }

    /**
     * Acts only when a host activity is available. It registers three one-shot layout listeners
     * that fit the header around the status and action bars, then loads the data.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MyBugfender.Log.d(TAG, "onActivityCreated " + getClass().getSimpleName());
        if (getFragmentActivity() != null) {

            StatusBarHeight = CommonUtils.getStatusBarHeight(getFragmentActivity());

            rlay_header_bg_container.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself first so it runs only once. The
                            // requestLayout call below starts another layout pass, and a listener
                            // left in place would subtract the status bar height again on every
                            // pass.
                            rlay_header_bg_container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int header_bg_container_height = rlay_header_bg_container.getHeight();
                            // Before KitKat the header background is shortened by the status bar
                            // height. For example, a 600 px container with a 72 px status bar ends
                            // up 528 px high.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                header_bg_container_height = header_bg_container_height - StatusBarHeight;
                                rlay_header_bg_container.getLayoutParams().height = header_bg_container_height;
                                rlay_header_bg_container.requestLayout();
                            }
                        }
                    });

            rlay_refresh_container.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            rlay_refresh_container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rlay_refresh_container.getLayoutParams();
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                // Before KitKat the refresh bar gets no top offset; elsewhere it
                                // starts just below the status bar. Writing 0 into the shared
                                // field also changes what the other listeners read.
                                StatusBarHeight = 0;
                            }
                            int Top = StatusBarHeight;
                            params.setMargins(0, Top, 0, 0);
                            rlay_refresh_container.setLayoutParams(params);
                            rlay_refresh_container.requestLayout();
                        }
                    });

            llay_header_container.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            llay_header_container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) llay_header_container.getLayoutParams();
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                StatusBarHeight = 0;
                            }
                            // The header content starts below both bars. With a 72 px status bar
                            // and a 168 px action bar, the top margin is 240 px on KitKat and
                            // later.
                            int Top = StatusBarHeight + CommonUtils.getActionBarHeight(getFragmentActivity());
                            params.setMargins(0, Top, 0, 0);
                            llay_header_container.setLayoutParams(params);
                            llay_header_container.requestLayout();
                        }
                    });
            // Called after the listeners are registered, so the data fill and the layout fix-ups
            // happen in the same first layout cycle.
            reloadData();
        }
    }

    /**
     * Entry point for the first load and for the refresh button. It paints the stored model first
     * so the header is not blank while requests run. It passes false so HomeActivity is not told
     * of stale data. It then starts the task chain, which is skipped if a home task is already
     * running, and the promotion request, which is sent on every call.
     */
    public void reloadData() {
        if (getFragmentActivity() != null && userLoginModel != null) {
            showLoginModel(false);
            StartUserHome();
            getPromotionListFromUrl();
        }
    }

    /**
     * Pushes every header field from userLoginModel into its view. vhupdate is true only after a
     * fresh home response; in that case the model is also handed to HomeActivity.SetVHConfig,
     * provided the host is a HomeActivity.
     */
    private void showLoginModel(boolean vhupdate) {
        if (userLoginModel != null) {
            setProfileImageUrl(userLoginModel.getProfileImageURL());
            setUserName(userLoginModel.getFirstName(), userLoginModel.getLastName());
            setCoinCount(userLoginModel.getTotalPoints());
            setAchievementLevelImage(userLoginModel.getAchievementLevelURL());
            setBronzLevelName(userLoginModel.getAchievementLevel());
            setRankCount(userLoginModel.getUserRank());
            if (getFragmentActivity() != null && vhupdate && getFragmentActivity() instanceof HomeActivity) {
                HomeActivity homeActivity = (HomeActivity) getFragmentActivity();
                if (homeActivity != null) {
                    homeActivity.SetVHConfig(userLoginModel, true);
                }
            }
        }
    }

    /**
     * Maps the six known badge names to localized labels, ignoring case, so "GOLD" and "gold" give
     * the same label. Any other name is shown as sent. A null or empty name leaves the previous
     * text in place.
     */
    private void setBronzLevelName(String badgeName) {
        if (!TextUtils.isEmpty(badgeName)) {
            if (badgeName.equalsIgnoreCase("Bronze")) {
                TextViewUtils.setText(txt_bronz_level, getString(R.string.badgelist_bronzelevel));
            } else if (badgeName.equalsIgnoreCase("Silver")) {
                TextViewUtils.setText(txt_bronz_level, getString(R.string.badgelist_silverlevel));
            } else if (badgeName.equalsIgnoreCase("Gold")) {
                TextViewUtils.setText(txt_bronz_level, getString(R.string.badgelist_goldlevel));
            } else if (badgeName.equalsIgnoreCase("Platinum")) {
                TextViewUtils.setText(txt_bronz_level, getString(R.string.badgelist_platinumlevel));
            } else if (badgeName.equalsIgnoreCase("Diamond")) {
                TextViewUtils.setText(txt_bronz_level, getString(R.string.badgelist_diamondlevel));
            } else if (badgeName.equalsIgnoreCase("Start")) {
                TextViewUtils.setText(txt_bronz_level, getString(R.string.badgelist_startlevel));
            } else {
                TextViewUtils.setText(txt_bronz_level, badgeName);
            }
        }
    }

    /**
     * A null rank hides both the icon and the text with INVISIBLE, which keeps their space in the
     * layout. Otherwise the rank is prefixed with a hash, so 12 shows as "#12".
     */
    private void setRankCount(Integer userRank) {
        if (txt_rank_level != null && img_rank_level != null) {
            if (userRank == null) {
                img_rank_level.setVisibility(View.INVISIBLE);
                txt_rank_level.setVisibility(View.INVISIBLE);
            } else {
                img_rank_level.setVisibility(View.VISIBLE);
                txt_rank_level.setVisibility(View.VISIBLE);
                txt_rank_level.setText("#" + userRank);
            }
        }
    }

    /**
     * A missing points value is shown as 0 rather than as an empty field.
     */
    private void setCoinCount(Integer count) {
        if (txt_coin_count != null) {
            if (count == null) {
                txt_coin_count.setText("0");
            } else {
                txt_coin_count.setText("" + count);
            }
        }
    }

    /**
     * Joins the non-empty parts with one space and upper-cases the result in the default locale.
     * For example, ("ab", null) shows "AB", (null, "cd") shows "CD", and ("ab", "cd") shows "AB
     * CD". Two empty parts clear the text.
     */
    private void setUserName(String firstname, String lastname) {
        if (txt_user_name != null) {
            String UserName = "";
            if (!TextUtils.isEmpty(firstname)) {
                UserName = firstname;
            }
            if (!TextUtils.isEmpty(lastname)) {
                if (!TextUtils.isEmpty(firstname)) {
                    UserName += " " + lastname;
                } else {
                    UserName = lastname;
                }
            }
            if (TextUtils.isEmpty(UserName)) {
                txt_user_name.setText("");
            } else {
                txt_user_name.setText(UserName.toUpperCase());
            }
        }
    }

    /**
     * With no URL the badge icon becomes INVISIBLE, keeping its space. Otherwise Glide loads the
     * URL, and the catch keeps a failed load start from reaching the caller.
     */
    private void setAchievementLevelImage(String Url) {
        if (img_bronz_level != null) {
            if (TextUtils.isEmpty(Url)) {
                img_bronz_level.setVisibility(View.INVISIBLE);
            } else {
                img_bronz_level.setVisibility(View.VISIBLE);
                try {
                    Glide.with(this).load(Url).into(img_bronz_level);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * With no URL the banner is removed from the layout with GONE. Otherwise it loads with a
     * placeholder, and the image is kept in the disk cache so later loads can skip the network.
     */
    private void setBannerBackground(String Url) {
        if (img_RetailerBannerAds != null) {
            if (TextUtils.isEmpty(Url)) {
                img_RetailerBannerAds.setVisibility(View.GONE);
            } else {
                img_RetailerBannerAds.setVisibility(View.VISIBLE);
                try {
                    Glide.with(this).load(Url).placeholder(R.drawable.ic_bannerbackgroundimage).diskCacheStrategy(DiskCacheStrategy.ALL).into(img_RetailerBannerAds);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Both branches crop the picture to a circle. With no URL the placeholder drawable itself is
     * loaded; otherwise the placeholder shows until the URL, which may be a local file path after
     * an upload, finishes loading.
     */
    private void setProfileImageUrl(String Url) {
        if (img_add_your_photo != null) {
            if (TextUtils.isEmpty(Url)) {
                try {
                    Glide.with(this).load(R.drawable.ic_profile_placeholder).bitmapTransform(new CropCircleTransformation(getFragmentActivity())).into(img_add_your_photo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Glide.with(this).load(Url).placeholder(R.drawable.ic_profile_placeholder).bitmapTransform(new CropCircleTransformation(getFragmentActivity())).into(img_add_your_photo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds the leaderboard from scratch each time: the old rows are removed, and a null or
     * empty list hides the container. Rows alternate white and light-gray backgrounds starting
     * with white at index 0, so three entries get white, gray, white.
     */
    private synchronized void setLeaderBoard(List<LeaderData> leaderDataList) {
        try {
            MyBugfender.Log.d(TAG, "setLeaderBoard");
            if (llay_leaderboard_container != null) {
                llay_leaderboard_container.removeAllViews();
                if (leaderDataList != null) {
                    if (leaderDataList.size() > 0) {
                        llay_leaderboard_container.setVisibility(View.VISIBLE);
                        LeaderboardRowView leaderboardRowView = new LeaderboardRowView(getFragmentActivity(), this);
                        LayoutInflater layoutInflater = LayoutInflater.from(getFragmentActivity());
                        for (int i = 0; i < leaderDataList.size(); i++) {
                            int resourcebgid;
                            if (i % 2 == 0) {
                                resourcebgid = R.drawable.rectangle_border_white;
                            } else {
                                resourcebgid = R.drawable.rectangle_border_lowgray;
                            }
                            LeaderData leaderData = leaderDataList.get(i);
                            if (leaderDataList != null) {
                                // Overwrites each entry's id with its 1-based position, so the
                                // rows are numbered 1, 2, 3 in the order the server sent them,
                                // whatever id they arrived with.
                                leaderData.setLeaderId("" + (i + 1));
                                View viewRow = leaderboardRowView.getView(layoutInflater, null, llay_leaderboard_container, leaderData, resourcebgid);
                                if (viewRow != null) {
                                    llay_leaderboard_container.addView(viewRow);
                                }
                            }
                        }
                    } else {
                        llay_leaderboard_container.setVisibility(View.GONE);
                    }
                } else {
                    llay_leaderboard_container.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds the out-of-stock row the same way the leaderboard is rebuilt, but every card uses
     * the white background and null entries are skipped. A null or empty list hides the row.
     */
    private synchronized void setOSSSku(List<OutOfStockModel> outOfStockModelList) {
        try {
            MyBugfender.Log.d(TAG, "setNearest_OutletsListing");
            if (llay_chilled_oss_sku_in_cooler_container != null) {
                llay_chilled_oss_sku_in_cooler_container.removeAllViews();
                if (outOfStockModelList != null) {
                    if (outOfStockModelList.size() > 0) {
                        llay_chilled_oss_sku_in_cooler_container.setVisibility(View.VISIBLE);
                        OOSSkuRowView OOSSkuRowView = new OOSSkuRowView(getFragmentActivity(), this);
                        LayoutInflater layoutInflater = LayoutInflater.from(getFragmentActivity());
                        for (int i = 0; i < outOfStockModelList.size(); i++) {
                            int resourcebgid = R.drawable.rectangle_border_white;
                            OutOfStockModel outOfStockModel = outOfStockModelList.get(i);
                            if (outOfStockModel != null) {
                                View viewRow = OOSSkuRowView.getView(layoutInflater, null, llay_chilled_oss_sku_in_cooler_container, outOfStockModel, resourcebgid);
                                if (viewRow != null) {
                                    llay_chilled_oss_sku_in_cooler_container.addView(viewRow);
                                }
                            }
                        }
                    } else {
                        llay_chilled_oss_sku_in_cooler_container.setVisibility(View.GONE);
                    }
                } else {
                    llay_chilled_oss_sku_in_cooler_container.setVisibility(View.GONE);
                }
            }
            // The screen width is read now, but the row's width is only known after layout, so the
            // comparison waits for the next layout pass. For example, on a 1080 px screen a 1400
            // px row shows the arrow and a 900 px row hides it.
            final int ScreenWidth = getResources().getDisplayMetrics().widthPixels;
            // Show the scroll arrow only when the row is wider than the screen
            llay_chilled_oss_sku_in_cooler_container.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            llay_chilled_oss_sku_in_cooler_container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) llay_chilled_oss_sku_in_cooler_container.getLayoutParams();
                            float ContainerWidth = llay_chilled_oss_sku_in_cooler_container.getWidth();
                            MyBugfender.Log.d(TAG, "ScreenWidth = " + ScreenWidth + " ContainerWidth = " + ContainerWidth);
                            if (ScreenWidth < (int) ContainerWidth) {
                                img_next_arrow.setVisibility(View.VISIBLE);
                            } else {
                                img_next_arrow.setVisibility(View.GONE);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MyBugfender.Log.d(TAG, "onViewCreated " + getClass().getSimpleName());
    }

    /**
     * Returns the cached activity, and on the first call fills the cache from getActivity(). The
     * result can be null before attach. After detach it keeps returning the last host, which is
     * what the tasks' isFinishing checks run against.
     */
    public Activity getFragmentActivity() {
        if (activity == null) {
            activity = getActivity();
            return activity;
        } else {
            return this.activity;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Caches the host here so that getFragmentActivity has a value even before anything asks
        // for it.
        this.activity = activity;
        MyBugfender.Log.d(TAG, "onAttach " + getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        MyBugfender.Log.d(TAG, "onResume " + getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MyBugfender.Log.d(TAG, "onPause " + getClass().getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
        MyBugfender.Log.d(TAG, "onStart " + getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        MyBugfender.Log.d(TAG, "onStop " + getClass().getSimpleName());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MyBugfender.Log.d(TAG, "onDetach " + getClass().getSimpleName());
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        MyBugfender.Log.d(TAG, "onViewStateRestored " + getClass().getSimpleName());
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MyBugfender.Log.d(TAG, "onSaveInstanceState " + getClass().getSimpleName());
    }

    public void onDestroyView() {
        super.onDestroyView();
        MyBugfender.Log.d(TAG, "onDestroyView " + getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All four tasks are cancelled here. Their onPostExecute then never runs, so the chain
        // stops, and the dialogs of the home and update tasks go with the screen.
        if (asyncTask_UserHome != null && asyncTask_UserHome.progressDialog != null)
            asyncTask_UserHome.progressDialog.dismiss();
        if (asyncTask_UserUpdate != null && asyncTask_UserUpdate.progressDialog != null)
            asyncTask_UserUpdate.progressDialog.dismiss();
        StopUserHome();
        StopInfoGetLeaderBoard();
        StopOosSkuDetail();
        StopUserUpdate();
    }

    /**
     * Hides the soft keyboard first, then routes by view id. The upload, cooler-image, order and
     * cooler-status actions go to the host only when it is a HomeActivity, and do nothing
     * otherwise.
     */
    @Override
    public void onClick(View v) {
        CommonUtils.hideSoftKeyboard(v);
        if (v.getId() == R.id.rlay_uploadData) {
            if (getFragmentActivity() != null && getFragmentActivity() instanceof HomeActivity) {
                HomeActivity homeActivity = (HomeActivity) getFragmentActivity();
                if (homeActivity != null) {
                    homeActivity.uploadVHData();
                }
            }
        } else if (v.getId() == R.id.img_add_your_photo) {
            if (userLoginModel != null) {
                // The remove option is offered only when the profile already has an image URL.
                Image_Picker_Dialog(v, !TextUtils.isEmpty(userLoginModel.getProfileImageURL()));
            }
        } else if (v.getId() == R.id.rlay_coolerimage) {
            if (getFragmentActivity() != null && getFragmentActivity() instanceof HomeActivity) {
                HomeActivity homeActivity = (HomeActivity) getFragmentActivity();
                if (homeActivity != null) {
                    homeActivity.Upload_Cooler_Image();
                }
            }
        } else if (v.getId() == R.id.llay_oss_order) {
            if (getFragmentActivity() != null && getFragmentActivity() instanceof HomeActivity) {
                HomeActivity homeActivity = (HomeActivity) getFragmentActivity();
                if (homeActivity != null) {
                    homeActivity.setOrderRetailerFragment(null);
                }
            }
        } else if (v.getId() == R.id.img_edit) {
            ChangeUserName_Dialog();
        } else if (v.getId() == R.id.img_next_arrow) {
            if (hsview_addmoreimage_parentcontainer != null) {
                // Scrolls the product row by 100 dp converted to pixels. On a density-3 screen
                // that is 300 px per tap.
                int scrollvalue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, getResources().getDisplayMetrics());
                hsview_addmoreimage_parentcontainer.scrollBy(scrollvalue, 0);
            }
        } else if (v.getId() == R.id.llay_achievement_level_container) {
            HomeActivity homeActivity = (HomeActivity) getFragmentActivity();
            if (homeActivity != null) {
                homeActivity.StartUserBadgeList();
            }
        } else if (v.getId() == R.id.img_refresh) {
            reloadData();
        } else if (v.getId() == R.id.img_qrcode_scan) {
            // The scan window is a square two-thirds of the screen width wide, so a 1080 px wide
            // screen gets a 720 by 720 px viewfinder.
            int Size = getResources().getDisplayMetrics().widthPixels;
            Size = (int) (Size / 1.5f);
            Intent intent = new Intent(getFragmentActivity(), CaptureActivity.class);
            // These extras set the scanner to QR codes only, size the viewfinder, show no delay
            // after a result and decode the content as UTF-8.
            intent.setAction("eu.michalu.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            intent.putExtra("SCAN_WIDTH", Size);
            intent.putExtra("SCAN_HEIGHT", Size);
            intent.putExtra("PROMPT_MESSAGE", "Place a QRCode inside the viewfinder rectangle to scan it.");
            intent.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);
            intent.putExtra("CHARACTER_SET", StandardCharsets.UTF_8.displayName());
            startActivityForResult(intent, SCANNER_REQUEST);
        } else if (v.getId() == R.id.rl_my_cooler) {
            if (getFragmentActivity() != null && getFragmentActivity() instanceof HomeActivity) {
                HomeActivity homeActivity = (HomeActivity) getFragmentActivity();
                if (homeActivity != null) {
                    homeActivity.setRetailerCoolerStatusFragment(null);
                }
            }
        }
    }

    /**
     * Starts the out-of-stock task only when none is running and the network check passes. On
     * Honeycomb and later it runs on the thread pool, because the default executor there is serial
     * and would queue it behind other tasks.
     */
    private synchronized void StartOosSkuDetail() {
        if (asyncTask_OosSkuDetail == null && CommonUtils.CheckNetwork(getFragmentActivity(), null)) {
            asyncTask_OosSkuDetail = new AsyncTask_OosSkuDetail();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                asyncTask_OosSkuDetail.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "OosSkuDetail");
            } else {
                asyncTask_OosSkuDetail.execute("OosSkuDetail");
            }
        } else {
            if (asyncTask_OosSkuDetail == null) {
                if (!CommonUtils.CheckNetworkNoMessage(getFragmentActivity())) {
                }
            }
        }
    }

    /**
     * cancel(true) may interrupt the running request, and its onPostExecute then never runs. The
     * field is cleared here so that a later start can create a new task.
     */
    private synchronized void StopOosSkuDetail() {
        if (asyncTask_OosSkuDetail != null) {
            if (!asyncTask_OosSkuDetail.isCancelled()) {
                asyncTask_OosSkuDetail.cancel(true);
                asyncTask_OosSkuDetail = null;
            }
        }
    }

    /**
     * Same start rules as StartOosSkuDetail. It is called only from the end of the home task, so
     * the leaderboard always loads after the profile.
     */
    private synchronized void StartInfoGetLeaderBoard() {
        if (asyncTask_InfoGetLeaderBoard == null && CommonUtils.CheckNetwork(getFragmentActivity(), null)) {
            asyncTask_InfoGetLeaderBoard = new AsyncTask_InfoGetLeaderBoard();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                asyncTask_InfoGetLeaderBoard.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "InfoGetLeaderBoard");
            } else {
                asyncTask_InfoGetLeaderBoard.execute("InfoGetLeaderBoard");
            }
        } else {
            if (asyncTask_InfoGetLeaderBoard == null) {
                if (!CommonUtils.CheckNetworkNoMessage(getFragmentActivity())) {
                }
            }
        }
    }

    private synchronized void StopInfoGetLeaderBoard() {
        if (asyncTask_InfoGetLeaderBoard != null) {
            if (!asyncTask_InfoGetLeaderBoard.isCancelled()) {
                asyncTask_InfoGetLeaderBoard.cancel(true);
                asyncTask_InfoGetLeaderBoard = null;
            }
        }
    }

    /**
     * The three arguments pick the request mode: photo upload with (true, null, null), name change
     * with both names set, and photo removal with (false, null, null). A second update is refused
     * while one is in flight.
     */
    private synchronized void StartUserUpdate(boolean isPhotoUpload, String FirstName, String LastName) {
        if (asyncTask_UserUpdate == null && CommonUtils.CheckNetwork(getFragmentActivity(), null)) {
            asyncTask_UserUpdate = new AsyncTask_UserUpdate(isPhotoUpload, FirstName, LastName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                asyncTask_UserUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "UserUpdate");
            } else {
                asyncTask_UserUpdate.execute("UserUpdate");
            }
        } else {
            if (asyncTask_UserUpdate == null) {
                if (!CommonUtils.CheckNetworkNoMessage(getFragmentActivity())) {
                }
            }
        }
    }

    private synchronized void StopUserUpdate() {
        if (asyncTask_UserUpdate != null) {
            if (!asyncTask_UserUpdate.isCancelled()) {
                asyncTask_UserUpdate.cancel(true);
                asyncTask_UserUpdate = null;
            }
        }
    }

    /**
     * Creates and shows a fresh indeterminate dialog for each task. Back can cancel it but an
     * outside touch cannot, and its dismiss is routed to onDismiss so a user cancel can stop the
     * work.
     */
    private ProgressDialog getProgressDialog() {
        ProgressDialog mProgressDialog = new ProgressDialog(getFragmentActivity());
        mProgressDialog.setMessage(NewFontUtils.getSpannableFont(getFragmentActivity(), getString(R.string.webservice_loading), NewFontUtils.FONT.ROBOTO_REGULAR));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.setOnDismissListener(this);
        mProgressDialog.show();
        return mProgressDialog;
    }

    /**
     * Stops only the home and update tasks, the two that show a dialog. The leaderboard and
     * out-of-stock tasks run without one and keep going.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // A dismiss by the user (not by a finished task) cancels the running requests
        if (!SystemDismiss) {
            MyBugfender.Log.d(TAG, "onDismiss StopUserUpdate");
            StopUserUpdate();
            StopUserHome();
        }
    }

    private synchronized void StartUserHome() {
        if (asyncTask_UserHome == null && CommonUtils.CheckNetwork(getFragmentActivity(), null)) {
            asyncTask_UserHome = new AsyncTask_UserHome();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                asyncTask_UserHome.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "UserHome");
            } else {
                asyncTask_UserHome.execute("UserHome");
            }
        } else {
            if (asyncTask_UserHome == null) {
                if (!CommonUtils.CheckNetworkNoMessage(getFragmentActivity())) {
                }
            }
        }
    }

    private synchronized void StopUserHome() {
        if (asyncTask_UserHome != null) {
            if (!asyncTask_UserHome.isCancelled()) {
                asyncTask_UserHome.cancel(true);
                asyncTask_UserHome = null;
            }
        }
    }

    /**
     * Read by the picker's remove action and by setPreviewMedia to decide whether a finished image
     * belongs to the profile photo.
     */
    public View getAnchorview_Selected() {
        return anchorview_selected;
    }

    /**
     * Builds the gallery, camera, remove and cancel picker and records which view opened it. Each
     * button dismisses the dialog before acting, so the dialog is closed before another activity
     * is started or an upload dialog appears.
     */
    private void Image_Picker_Dialog(View anchorview, final boolean isRemove_Image) {
        anchorview_selected = anchorview;
        AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
        View view = LayoutInflater.from(getFragmentActivity()).inflate(R.layout.dialog_gallery_camera_layout, null);

        TextView txt_title = (TextView) view.findViewById(R.id.txt_title);
        txt_title.setTypeface(medium);

        TextView txt_gallery = (TextView) view.findViewById(R.id.txt_gallery);
        txt_gallery.setTypeface(regular);
        txt_gallery.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    OpenGallery();
                }
            }
        });

        TextView txt_camera = (TextView) view.findViewById(R.id.txt_camera);
        txt_camera.setTypeface(regular);
        txt_camera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    OpenCamera();
                }
            }
        });

        TextView txt_remove_image = (TextView) view.findViewById(R.id.txt_remove_image);
        if (isRemove_Image) {
            txt_remove_image.setVisibility(View.VISIBLE);
            txt_remove_image.setTypeface(regular);
            txt_remove_image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                        // Removal sends no file and no names, which makes the update task take its
                        // removal path.
                        if (getAnchorview_Selected().getId() == R.id.img_add_your_photo) {
                            StartUserUpdate(false, null, null);
                        }
                    }
                }
            });
        } else {
            txt_remove_image.setVisibility(View.GONE);
        }

        TextView txt_cancel = (TextView) view.findViewById(R.id.txt_cancel);
        txt_cancel.setTypeface(regular);
        txt_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });

        builder.setView(view);
        alertDialog = builder.create();
        alertDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }

    /**
     * Uses request code 9163. If no app can handle the pick intent, the thrown exception is caught
     * and a toast is shown instead.
     */
    private void OpenGallery() {
        try {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            galleryIntent.setType("image/*");
            startActivityForResult(galleryIntent, 9163);
            MyBugfender.Log.d(TAG, "Gallery_Intent");
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.ShowToast(getFragmentActivity(), getString(R.string.gallery_not_available_message), Toast.LENGTH_LONG, Gravity.TOP, getResources().getDimension(R.dimen.yOffset));
        }
    }

    /**
     * Creates a new target URI in the external cache and keeps it in fileUri before launching,
     * because the result branch for 9164 reads it from there. The file itself is not created here;
     * the camera app writes it.
     */
    private void OpenCamera() {
        try {
            fileUri = getCropedFileDestination(getFragmentActivity(), FragmentRetailerHome.IMAGE_PREFIX, FragmentRetailerHome.IMAGE_EXTENSION);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(takePictureIntent, 9164);
            MyBugfender.Log.d(TAG, "Camera_Intent");
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.ShowToast(getFragmentActivity(), getString(R.string.camera_not_available_message), Toast.LENGTH_LONG, Gravity.TOP, getResources().getDimension(R.dimen.yOffset));
        }
    }


    /**
     * Routes the result: gallery and camera results go on to cropping, crop results are handled
     * whatever their result code, and scanner results are redeemed. Cancelled gallery, camera and
     * scanner results fall through and are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        MyBugfender.Log.d(TAG, getClass().getSimpleName() + " onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);

        MyBugfender.Log.d(TAG, "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);

        if (requestCode == 9163 && resultCode == Activity.RESULT_OK) {
            if (result != null) {
                // The picked image arrives as the intent's data URI; a null intent is ignored.
                beginCrop(result.getData());
            }
        } else if (requestCode == 9164 && resultCode == Activity.RESULT_OK) {
            // The camera returns no data URI, so cropping starts from the file it was told to
            // write.
            beginCrop(fileUri);
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, result);

        } else if (requestCode == SCANNER_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                // The scanned text is shown as a toast only when non-empty, but redemption is
                // attempted with whatever came back. Any exception in this block ends in the
                // "Invalid QRCode!" alert.
                String contents = result.getStringExtra("SCAN_RESULT");
                Log.d("result=====>contents", contents);
                if (contents != null && contents.length() > 0) {
                    Toast.makeText(getActivity(), contents, Toast.LENGTH_LONG).show();
                }
                getReedemPromotion(contents);

            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
                showMessage("Invalid QRCode!");
            }
        }
    }

    /**
     * Shows an alert with only the message and an OK button.
     */
    private void showMessage(String message) {
        MyAlertDialog myAlertDialog = new MyAlertDialog(getFragmentActivity());
        myAlertDialog.setMyAlertDialog(0, null, "" + message, true, getString(R.string.alert_OK), false, null, false, null, null);
        myAlertDialog.show();
    }

    /**
     * Builds the name from a second-precision timestamp. Locale.ENGLISH keeps the digits in ASCII
     * whatever the device locale is. As a side effect it stores the name in filename. Two calls
     * within the same second produce the same name.
     */
    private String getUniqueImageName(String prefix, String extension) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        filename = prefix + timeStamp + extension;
        return filename;
    }

    /**
     * Only builds a file URI inside the app's external cache directory; nothing is written to disk
     * here.
     */
    private Uri getCropedFileDestination(Context context, String prefix, String extension) {
        return Uri.fromFile(new File(context.getExternalCacheDir(), getUniqueImageName(prefix, extension)));
    }

    /**
     * Crops into a fresh cache file using the CROP_DETAIL limits. Starting with this fragment
     * sends the result back to this onActivityResult under Crop.REQUEST_CROP.
     */
    private void beginCrop(Uri source) {
        Crop.of(source, getCropedFileDestination(getFragmentActivity(), FragmentRetailerHome.IMAGE_PREFIX, FragmentRetailerHome.IMAGE_EXTENSION)).withAspect(CROP_DETAIL.ASPECT_X, CROP_DETAIL.ASPECT_Y).withMaxSize(CROP_DETAIL.MAX_WIDTH, CROP_DETAIL.MAX_HEIGHT).withImageQuality(CROP_DETAIL.QUALITY).start(getFragmentActivity(), this);
    }

    /**
     * A cancelled crop does nothing. A crop error shows the library's error message as a toast.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            if (result != null) {
                setPreviewMedia(Crop.getOutput(result));
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            CommonUtils.ShowToast(getFragmentActivity(), Crop.getError(result).getMessage(), Toast.LENGTH_LONG, Gravity.TOP, getResources().getDimension(R.dimen.yOffset));
        }
    }

    /**
     * Turns the cropped URI into a file path. An upload starts only when that path is non-empty
     * and the picker was opened from the profile photo.
     */
    private void setPreviewMedia(Uri contentUri) {
        filePath = new UriFileUtils(getFragmentActivity(), contentUri).getFilePath();
        if (!TextUtils.isEmpty(filePath)) {
            if (getAnchorview_Selected() != null) {
                if (getAnchorview_Selected().getId() == R.id.img_add_your_photo) {
                    StartUserUpdate(true, null, null);
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled with back, so it closes only through the close button or a
     * successful submit. Both submit routes validate, read the trimmed names, hide the keyboard,
     * dismiss the dialog and then start the update.
     */
    private void ChangeUserName_Dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity(), R.style.Theme_MyAlertDialog);
        builder.setTitle(null);
        builder.setIcon(0);
        builder.setCancelable(false);

        View rootview_item = LayoutInflater.from(getFragmentActivity()).inflate(R.layout.dialog_changeusername_layout, null);
        final ChangeUserNameViewHolder changeUserNameViewHolder = new ChangeUserNameViewHolder(rootview_item);
        builder.setView(rootview_item);
        final AlertDialog alertDialog = builder.create();

        changeUserNameViewHolder.img_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.alerthideSoftKeyboard(alertDialog);
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });

        // Lets the keyboard's search or done key on the last-name field submit, exactly as the
        // submit button does.
        changeUserNameViewHolder.edt_lastname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                MyBugfender.Log.d(TAG, "onEditorAction actionId = > " + actionId);
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (checkChangeUserNameValidation(changeUserNameViewHolder)) {
                        String FirstName = changeUserNameViewHolder.edt_firstname.getText().toString().trim();
                        String LastName = changeUserNameViewHolder.edt_lastname.getText().toString().trim();
                        CommonUtils.alerthideSoftKeyboard(alertDialog);
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                            StartUserUpdate(false, FirstName, LastName);
                        }
                    }
                    // Search and done are consumed even when validation fails, so the editor does
                    // not run its own default action for them.
                    handled = true;
                }
                return handled;
            }
        });

        changeUserNameViewHolder.txt_submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkChangeUserNameValidation(changeUserNameViewHolder)) {
                    String FirstName = changeUserNameViewHolder.edt_firstname.getText().toString().trim();
                    String LastName = changeUserNameViewHolder.edt_lastname.getText().toString().trim();
                    CommonUtils.alerthideSoftKeyboard(alertDialog);
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                        StartUserUpdate(false, FirstName, LastName);
                    }
                }
            }
        });

        alertDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Checks the first name, then the last name, and stops at the first blank field. A blank first
     * name shakes its TextInputLayout, while a blank last name shakes the EditText itself.
     */
    private boolean checkChangeUserNameValidation(ChangeUserNameViewHolder changeUserNameViewHolder) {
        boolean validated = true;
        if (!blankValidator.IsValid(changeUserNameViewHolder.edt_firstname, true)) {
            changeUserNameViewHolder.til_firstname.startAnimation(AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.shake));
            validated = false;
        } else if (!blankValidator.IsValid(changeUserNameViewHolder.edt_lastname, true)) {
            changeUserNameViewHolder.edt_lastname.startAnimation(AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.shake));
            validated = false;
        }
        return validated;
    }

    /**
     * Loads the outlet's active promotions and fills the redemption card. It shows its own
     * progress dialog while the request runs. A failed request or a malformed reply hides the
     * card.
     */
    private void getPromotionListFromUrl() {
        mDialog = new ProgressDialog(getActivity());
        mDialog.setMessage("Processing.....");
        mDialog.show();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(true);

        // The base URL is picked by the stored prefix index, and index 0 is used when none is
        // stored.
        urlGetActivePromotion = UserUpdate.getURIV2(mSharedPreferences_Private.getInt("sp_prefix_index", 0), "eddystoneURLPromotion/GetActive");

        // This local copy is the one getParams reads when Volley builds the request body.
        final SharedPreferences mSharedPreferences_Private = getActivity().getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);

        StringRequest postRequest = new StringRequest(Request.Method.POST, urlGetActivePromotion, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d("Response", response);
                try {
                    JSONObject mainjsonObject = new JSONObject(response);
                    // getString turns a JSON boolean true into "true", so the check works whether
                    // the server sends a string or a boolean. A missing "success" key throws and
                    // goes to the catch.
                    String success = mainjsonObject.getString("success");
                    mDialog.dismiss();
                    if (success.equals("true")) {


                        JSONArray jsonArray = mainjsonObject.getJSONArray("EddystonePromotion");

                        // An empty promotion array hides the card. Any other length shows it, and
                        // the loop below then fills it.
                        if (jsonArray.length() == 0) {
                            rl_activated_promotion.setVisibility(View.GONE);
                        } else {
                            rl_activated_promotion.setVisibility(View.VISIBLE);
                        }

                        // Every promotion writes into the same views, so only the last one in the
                        // array stays on screen.
                        for (int j = 0; j < jsonArray.length(); j++) {

                            JSONObject jsonObject = jsonArray.getJSONObject(j);
                            jsonObject.optString("BarCodeId");
                            jsonObject.optString("EddystonePromotionId");
                            jsonObject.optString("OutletId");
                            final String Title = jsonObject.optString("Title");
                            // getBoolean and getJSONArray need these keys to be present with the
                            // right types. A promotion without them throws, which sends the whole
                            // response to the catch and hides the card.
                            jsonObject.getBoolean("IsActive");
                            jsonObject.optString("EddystonepreviewURL");
                            final String CountRedeemed = jsonObject.optString("CountRedeemed");
                            final String CountNotified = jsonObject.optString("CountNotified");
                            final String CreatedDate = jsonObject.optString("CreatedDate");
                            final String ActiveOn = jsonObject.optString("ActiveOn");
                            jsonObject.optString("DatePreviousActivation");
                            jsonObject.optString("DatePreviousDeActivation");
                            JSONArray jsonArray1 = jsonObject.getJSONArray("RedemptionHistory");


                            for (int i = 0; i < jsonArray1.length(); i++) {

                                JSONObject jsonObject1 = jsonArray1.getJSONObject(i);
                                jsonObject1.optString("Date");
                                jsonObject1.optString("NotificationCount");
                                jsonObject1.optString("RedeemedCount");
                            }


                            // The screen may have been left before the reply came.
                            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    int chartValue;
                                    // The percentage is computed in integer arithmetic and
                                    // truncated. For example, 3 redeemed out of 8 notified gives
                                    // 300 / 8 = 37. Zero notified gives 0 and so avoids a division
                                    // by zero. Both counts must parse as integers.
                                    if (Integer.parseInt(CountNotified) == 0) {
                                        chartValue = 0;
                                    } else {
                                        chartValue = (Integer.parseInt(CountRedeemed) * 100) / Integer.parseInt(CountNotified);
                                    }
                                    redeemed_chart.setPercentage(chartValue);

                                    tv_detail_title.setText(Title);
                                    mPromoActivatedDateTextView.setText("Activated On: " + PromotionDetailActivity.ChangeDateFormate(ActiveOn));
                                    tv_created_date.setText("Created On: " + PromotionDetailActivity.ChangeDateFormate(CreatedDate));
                                    tv_counted_redeem.setText(CountRedeemed);
                                    tv_total_redeem.setText("/" + CountNotified + " Redeemed");
                                    tv_chart_value.setText(chartValue + "% Redemption");

                                }
                            });

                        }
                    }


                } catch (final JSONException e) {
                    // A malformed reply hides the card and closes the dialog.
                    e.printStackTrace();
                    rl_activated_promotion.setVisibility(View.GONE);
                    mDialog.dismiss();
                }


            }
        }, new Response.ErrorListener() {


            // Network and server errors get the same handling as a malformed reply.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", "error");
                rl_activated_promotion.setVisibility(View.GONE);
                mDialog.dismiss();
            }
        }
        ) {
            // Sent as form fields. A missing token or outlet id is sent as an empty string.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("authToken", mSharedPreferences_Private.getString("sp_authtoken", ""));
                params.put("OutletId", mSharedPreferences_Private.getString("sp_outlet_id", ""));

                return params;
            }
        };
        // The request goes on the queue shared through VolleyHelper, so no new queue is built for
        // each call.
        RequestQueue requestQueue = VolleyHelper.getInstance(getActivity()).getRequestQueue();
        requestQueue.add(postRequest);
    }

    /**
     * Sends the scanned code to the redeem endpoint together with the stored token and outlet id,
     * behind a progress dialog that closes on any reply or error.
     */
    private void getReedemPromotion(final String contents) {
        final ProgressDialog pDialog;
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Processing.....");
        pDialog.show();
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setCancelable(true);

        final String UrlGetReedemPromotion = UserUpdate.getURIV2(mSharedPreferences_Private.getInt("sp_prefix_index", 0), "eddystoneURLPromotion/Redeem");

        final SharedPreferences mSharedPreferences_Private = getActivity().getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);


        StringRequest postRequest = new StringRequest(Request.Method.POST, UrlGetReedemPromotion,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        try {
                            pDialog.dismiss();
                            JSONObject mainjsonObject = new JSONObject(response);
                            String success = mainjsonObject.getString("success");
                            // Shows the lowercase "status" field as a toast whether or not success
                            // is true. optString yields an empty text when the field is missing.
                            Toast.makeText(getActivity(), mainjsonObject.optString("status"), Toast.LENGTH_SHORT).show();
                            if (success.equals("true")) {

                                mainjsonObject.optString("Status");

                            }


                        } catch (final JSONException e) {
                            e.printStackTrace();

                        }


                    }
                }, new Response.ErrorListener() {


            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", "error");
                pDialog.dismiss();
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();


                params.put("authToken", mSharedPreferences_Private.getString("sp_authtoken", ""));
                params.put("OutletId", mSharedPreferences_Private.getString("sp_outlet_id", ""));
                // The scanned text is sent exactly as read, with no trimming or format check.
                params.put("BarCodeId", contents);

                return params;
            }
        };
        RequestQueue requestQueue = VolleyHelper.getInstance(getActivity()).getRequestQueue();
        requestQueue.add(postRequest);
    }

    /**
     * Settings for the crop step: a 10:10 aspect ratio, which makes the crop square, output no
     * larger than 720 by 720 px, and JPEG quality 90.
     */
    public static final class CROP_DETAIL {
        public static final int ASPECT_X = 10;
        public static final int ASPECT_Y = 10;
        public static final int MAX_WIDTH = 720;
        public static final int MAX_HEIGHT = 720;
        public static final int QUALITY = 90;
    }

    /**
     * Binds the name dialog's views once and applies the fonts, so the two submit listeners can
     * reach the fields through one object.
     */
    private class ChangeUserNameViewHolder {
        TextView txt_Title = null;
        ImageView img_close = null;
        TextInputLayout til_firstname = null;
        EditText edt_firstname = null;
        TextInputLayout til_lastname = null;
        EditText edt_lastname = null;
        TextView txt_submit = null;

        public ChangeUserNameViewHolder(View item) {
            txt_Title = (TextView) item.findViewById(R.id.txt_Title);
            txt_Title.setTypeface(medium);
            img_close = (ImageView) item.findViewById(R.id.img_close);
            til_firstname = (TextInputLayout) item.findViewById(R.id.til_firstname);
            til_firstname.setTypeface(regular);
            edt_firstname = (EditText) item.findViewById(R.id.edt_firstname);
            edt_firstname.setTypeface(regular);
            til_lastname = (TextInputLayout) item.findViewById(R.id.til_lastname);
            til_lastname.setTypeface(regular);
            edt_lastname = (EditText) item.findViewById(R.id.edt_lastname);
            edt_lastname.setTypeface(regular);
            txt_submit = (TextView) item.findViewById(R.id.txt_submit);
            txt_submit.setTypeface(medium);
        }
    }

    /**
     * Fetches the current profile and then starts the rest of the chain. It is the first link: its
     * onPostExecute runs on every outcome except cancellation and always starts the leaderboard
     * task.
     */
    private class AsyncTask_UserHome extends AsyncTask<String, String, Object> {
        private ProgressDialog progressDialog = null;
        private RequestBody formBody = null;
        private String jsonResponse = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The flag is reset before the dialog appears, so a back press from now on counts as a
            // user cancel in onDismiss.
            SystemDismiss = false;
            progressDialog = getProgressDialog();

            FormBody.Builder formBody_Builder = new FormBody.Builder();
            formBody_Builder.add("AuthToken", mSharedPreferences_Private.getString("sp_authtoken", ""));
            formBody = formBody_Builder.build();
        }

        @Override
        protected Object doInBackground(String... params) {
            // A blocking POST that runs here on the worker thread. An empty result means no usable
            // reply.
            String response = new CommonUtils().OKHTTP_PostConnection(UserHome.getURIV2(mSharedPreferences_Private.getInt("sp_prefix_index", 0), "user/home"), formBody);
            if (!TextUtils.isEmpty(response)) {
                if (!getFragmentActivity().isFinishing()) {
                    try {
                        // A no-permission reply becomes a failed model carrying "Token not valid",
                        // which onPostExecute then handles like a failure reported by the server.
                        if (WebConfig.NoPermission(response)) {
                            UserLoginModel model = new UserLoginModel();
                            model.setSuccess(false);
                            model.setMessage("Token not valid");
                            return model;
                        }
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject != null) {
                            // Keeps the reply as re-serialized by JSONObject, so onPostExecute can
                            // store exactly this text in preferences.
                            jsonResponse = jsonObject.toString();
                            Gson gson = new Gson();
                            return gson.fromJson(jsonResponse, UserLoginModel.class);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Null covers an empty reply, a finishing host and a parse failure. onPostExecute
            // shows the server-down alert for all three.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if (progressDialog != null) {
                    // The flag is set before dismissing so that onDismiss sees a finished task and
                    // does not cancel anything.
                    SystemDismiss = true;
                    progressDialog.dismiss();
                }
                if (!getFragmentActivity().isFinishing()) {
                    if (result != null) {
                        if (result instanceof UserLoginModel) {
                            UserLoginModel localUserLoginModel = (UserLoginModel) result;
                            // A successful reply is stored as the new login model.
                            // showLoginModel(true) then refreshes the header and passes the model
                            // to HomeActivity.
                            if (localUserLoginModel.getSuccess()) {
                                SharedPreferences.Editor mEditor = mSharedPreferences_Private.edit();
                                if (!TextUtils.isEmpty(jsonResponse)) {
                                    mEditor.putString("sp_userlogin_response", jsonResponse);
                                }
                                mEditor.commit();
                                userLoginModel = localUserLoginModel;
                                showLoginModel(true);
                                MyBugfender.Log.d(TAG, "UserHome Parsing Successfully.");
                            } else {
                                // The alert is shown only when LogoutUtils.isTokenInvaild returns
                                // false for the message.
                                if (!LogoutUtils.isTokenInvaild(getFragmentActivity(), localUserLoginModel.getMessage())) {
                                    MyAlertDialog myAlertDialog = new MyAlertDialog(getFragmentActivity());
                                    myAlertDialog.setMyAlertDialog(0, null, "" + localUserLoginModel.getMessage(), true, getString(R.string.alert_OK), false, null, false, null, null);
                                    myAlertDialog.show();
                                }
                            }
                        }
                    } else {
                        MyBugfender.Log.d(TAG, getString(R.string.server_down_message));
                        MyAlertDialog myAlertDialog = new MyAlertDialog(getFragmentActivity());
                        myAlertDialog.setMyAlertDialog(R.drawable.ic_network, getString(R.string.server_down_title), getString(R.string.server_down_message), true, getString(R.string.alert_OK), false, null, false, null, null);
                        myAlertDialog.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Called outside the try and regardless of the outcome, so the leaderboard loads even
            // after a failed profile request.
            StartInfoGetLeaderBoard();
            // Cleared last, so a refresh tapped during the steps above still finds the task marked
            // as running.
            asyncTask_UserHome = null;
        }
    }

    /**
     * Sends one profile change: a photo upload, a name change or a photo removal, chosen by the
     * constructor arguments. On success it edits userLoginModel to match, saves it and shows the
     * server's message.
     */
    private class AsyncTask_UserUpdate extends AsyncTask<String, Integer, Object> {
        private ProgressDialog progressDialog = null;
        private MultipartBody.Builder multipartBodyBuilder = null;
        private boolean isPhotoUpload = false;
        private String FirstName = null;
        private String LastName = null;

        public AsyncTask_UserUpdate(boolean isPhotoUpload, String FirstName, String LastName) {
            this.isPhotoUpload = isPhotoUpload;
            this.FirstName = FirstName;
            this.LastName = LastName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SystemDismiss = false;
            progressDialog = getProgressDialog();

            multipartBodyBuilder = new MultipartBody.Builder();
            multipartBodyBuilder.setType(MultipartBody.FORM);
            // The file part is added only for a photo upload with a known path. Empty names are
            // left out, and the token is always sent.
            if (isPhotoUpload && !TextUtils.isEmpty(filePath)) {
                multipartBodyBuilder.addFormDataPart("file", filename, RequestBody.create(MEDIA_TYPE_JPG, new File(filePath)));
            }
            if (!TextUtils.isEmpty(FirstName)) {
                multipartBodyBuilder.addFormDataPart("firstName", FirstName);
            }
            if (!TextUtils.isEmpty(LastName)) {
                multipartBodyBuilder.addFormDataPart("lastName", LastName);
            }
            multipartBodyBuilder.addFormDataPart("authToken", mSharedPreferences_Private.getString("sp_authtoken", ""));
        }

        @Override
        protected Object doInBackground(String... params) {
            String URL = null;
            // Without a photo or a full name the request removes the profile picture
            if (isPhotoUpload || !TextUtils.isEmpty(FirstName) && !TextUtils.isEmpty(LastName)) {
                // Users not marked as retailers, including those with a null flag, go to the V1
                // endpoint, and retailers go to V2. With no login model the URL stays null.
                if (userLoginModel != null) {
                    if (userLoginModel.getIsRetailer() == null || !userLoginModel.getIsRetailer()) {
                        URL = UserUpdate.getURIV1(mSharedPreferences_Private.getInt("sp_prefix_index", 0), "user/update");
                    } else {
                        URL = UserUpdate.getURIV2(mSharedPreferences_Private.getInt("sp_prefix_index", 0), "user/update");
                    }
                }
            } else {
                if (userLoginModel != null) {
                    if (userLoginModel.getIsRetailer() == null || !userLoginModel.getIsRetailer()) {
                        URL = UserUpdate.getURIV1(mSharedPreferences_Private.getInt("sp_prefix_index", 0), "user/removeProfilePicture");
                    } else {
                        URL = UserUpdate.getURIV2(mSharedPreferences_Private.getInt("sp_prefix_index", 0), "user/removeProfilePicture");
                    }
                }
            }
            // The multipart body was built on the UI thread in onPreExecute and is finalised here.
            String response = new CommonUtils().OKHTTP_PostConnection(URL, multipartBodyBuilder.build());
            if (!TextUtils.isEmpty(response)) {
                if (!getFragmentActivity().isFinishing()) {
                    try {
                        if (WebConfig.NoPermission(response)) {
                            UserUpdateModel model = new UserUpdateModel();
                            model.setSuccess(false);
                            model.setMessage("Token not valid");
                            return model;
                        }
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject != null) {
                            String jsonResponse = jsonObject.toString();
                            Gson gson = new Gson();
                            return gson.fromJson(jsonResponse, UserUpdateModel.class);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if (progressDialog != null) {
                    SystemDismiss = true;
                    progressDialog.dismiss();
                }
                if (!getFragmentActivity().isFinishing()) {
                    if (result != null) {
                        if (result instanceof UserUpdateModel) {
                            UserUpdateModel userUpdateModel = (UserUpdateModel) result;
                            if (userUpdateModel.getSuccess()) {
                                if (userLoginModel != null) {
                                    // Uses the same test as doInBackground, so the local edit
                                    // matches the request that was sent. && binds tighter than ||,
                                    // so the test is a photo upload or else both names set.
                                    if (isPhotoUpload || !TextUtils.isEmpty(FirstName) && !TextUtils.isEmpty(LastName)) {
                                        if (isPhotoUpload) {
                                            // The profile image becomes the local file path, so
                                            // the header shows the device file until a later home
                                            // response replaces the model.
                                            userLoginModel.setProfileImageURL(filePath);
                                        }
                                        if (!TextUtils.isEmpty(FirstName)) {
                                            userLoginModel.setFirstName(FirstName);
                                        }
                                        if (!TextUtils.isEmpty(LastName)) {
                                            userLoginModel.setLastName(LastName);
                                        }
                                        MyBugfender.Log.d(TAG, "UserUpdate Parsing Successfully.");
                                    } else {
                                        // An empty URL makes setProfileImageUrl show the
                                        // placeholder, and the picker then stops offering removal.
                                        userLoginModel.setProfileImageURL("");
                                        MyBugfender.Log.d(TAG, "UserRemoveProfilePicture Parsing Successfully.");
                                    }
                                    // The edited model is serialized and stored under the same key
                                    // as a home response, so the next onCreate loads the change.
                                    SharedPreferences.Editor mEditor = mSharedPreferences_Private.edit();
                                    Gson gson = new Gson();
                                    String jsonResponse = gson.toJson(userLoginModel);
                                    if (!TextUtils.isEmpty(jsonResponse)) {
                                        mEditor.putString("sp_userlogin_response", jsonResponse);
                                    }
                                    mEditor.commit();
                                    // Passes false, so HomeActivity is not handed the edited
                                    // model.
                                    showLoginModel(false);
                                }
                                // The server's message is shown after every successful update,
                                // including when there was no login model to edit.
                                MyAlertDialog myAlertDialog = new MyAlertDialog(getFragmentActivity());
                                myAlertDialog.setMyAlertDialog(0, null, "" + userUpdateModel.getMessage(), true, getString(R.string.alert_OK), false, null, false, null, null);
                                myAlertDialog.show();
                            } else {
                                if (!LogoutUtils.isTokenInvaild(getFragmentActivity(), userUpdateModel.getMessage())) {
                                    MyAlertDialog myAlertDialog = new MyAlertDialog(getFragmentActivity());
                                    myAlertDialog.setMyAlertDialog(0, null, "" + userUpdateModel.getMessage(), true, getString(R.string.alert_OK), false, null, false, null, null);
                                    myAlertDialog.show();
                                }
                            }
                        }
                    } else {
                        MyBugfender.Log.d(TAG, getString(R.string.server_down_message));
                        MyAlertDialog myAlertDialog = new MyAlertDialog(getFragmentActivity());
                        myAlertDialog.setMyAlertDialog(R.drawable.ic_network, getString(R.string.server_down_title), getString(R.string.server_down_message), true, getString(R.string.alert_OK), false, null, false, null, null);
                        myAlertDialog.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            asyncTask_UserUpdate = null;
        }
    }

    /**
     * Loads the leaderboard without a progress dialog. An empty or failed reply is only logged and
     * leaves the current list on screen.
     */
    private class AsyncTask_InfoGetLeaderBoard extends AsyncTask<String, String, Object> {
        private ProgressDialog progressDialog = null;
        private RequestBody formBody = null;
        private String jsonResponse = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            FormBody.Builder formBody_Builder = new FormBody.Builder();
            formBody_Builder.add("authToken", mSharedPreferences_Private.getString("sp_authtoken", ""));
            formBody = formBody_Builder.build();
        }

        @Override
        protected Object doInBackground(String... params) {
            String response = new CommonUtils().OKHTTP_PostConnection(InfoGetLeaderBoard.getURIV2(mSharedPreferences_Private.getInt("sp_prefix_index", 0), "info/getLeaderBoard"), formBody);
            if (!TextUtils.isEmpty(response)) {
                if (!getFragmentActivity().isFinishing()) {
                    try {
                        if (WebConfig.NoPermission(response)) {
                            LeaderBoardModel model = new LeaderBoardModel();
                            model.setSuccess(false);
                            model.setMessage("Token not valid");
                            return model;
                        }
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject != null) {
                            jsonResponse = jsonObject.toString();
                            Gson gson = new Gson();
                            return gson.fromJson(jsonResponse, LeaderBoardModel.class);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if (!getFragmentActivity().isFinishing()) {
                    if (result != null) {
                        if (result instanceof LeaderBoardModel) {
                            LeaderBoardModel leaderBoardModel = (LeaderBoardModel) result;
                            if (leaderBoardModel.getSuccess()) {
                                if (leaderBoardModel.getData() != null) {
                                    setLeaderBoard(leaderBoardModel.getData());
                                }
                                MyBugfender.Log.d(TAG, "InfoGetLeaderBoard Parsing Successfully.");
                            }
                        }
                    } else {
                        MyBugfender.Log.d(TAG, getString(R.string.server_down_message));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Outside the try, so the out-of-stock row loads whatever the leaderboard outcome was.
            StartOosSkuDetail();
            asyncTask_InfoGetLeaderBoard = null;
        }
    }

    /**
     * Last link of the chain. It loads the out-of-stock products for the outlet, has no dialog,
     * and only logs failures.
     */
    private class AsyncTask_OosSkuDetail extends AsyncTask<String, String, Object> {
        private ProgressDialog progressDialog = null;
        private RequestBody formBody = null;
        private String jsonResponse = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            FormBody.Builder formBody_Builder = new FormBody.Builder();
            formBody_Builder.add("authToken", mSharedPreferences_Private.getString("sp_authtoken", ""));
            // The outlet code is sent only when the profile has a non-empty one; otherwise the
            // request carries just the token.
            if (userLoginModel != null && !TextUtils.isEmpty(userLoginModel.getOutletCode())) {
                formBody_Builder.add("outletCode", userLoginModel.getOutletCode());
            }
            formBody = formBody_Builder.build();
        }

        @Override
        protected Object doInBackground(String... params) {
            String response = new CommonUtils().OKHTTP_PostConnection(OosSkuDetail.getURIV2(mSharedPreferences_Private.getInt("sp_prefix_index", 0), "oosSku/detail"), formBody);
            if (!TextUtils.isEmpty(response)) {
                if (!getFragmentActivity().isFinishing()) {
                    try {
                        if (WebConfig.NoPermission(response)) {
                            OosSkuDetailModel model = new OosSkuDetailModel();
                            model.setSuccess(false);
                            model.setMessage("Token not valid");
                            return model;
                        }
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject != null) {
                            jsonResponse = jsonObject.toString();
                            Gson gson = new Gson();
                            return gson.fromJson(jsonResponse, OosSkuDetailModel.class);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if (!getFragmentActivity().isFinishing()) {
                    if (result != null) {
                        if (result instanceof OosSkuDetailModel) {
                            OosSkuDetailModel oosSkuDetailModel = (OosSkuDetailModel) result;
                            if (oosSkuDetailModel.getSuccess()) {
                                if (oosSkuDetailModel.getStockDetail() != null) {
                                    StockDetailModel stockDetailModel = oosSkuDetailModel.getStockDetail();
                                    if (stockDetailModel != null && stockDetailModel.getOutOfStock() != null) {
                                        // The row is rebuilt only when the reply contains an
                                        // out-of-stock list. A reply without that list leaves the
                                        // current row in place.
                                        setOSSSku(stockDetailModel.getOutOfStock());
                                    }
                                }
                                MyBugfender.Log.d(TAG, "OosSkuDetail Parsing Successfully.");
                            }
                        }
                    } else {
                        MyBugfender.Log.d(TAG, getString(R.string.server_down_message));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            asyncTask_OosSkuDetail = null;
        }
    }
}
