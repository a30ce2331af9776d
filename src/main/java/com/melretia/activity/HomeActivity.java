/*
 * Hosts the signed-in user's screens in the single container frame_container. onCreate places the
 * retailer or employee home once, and the show methods swap in the profile, order and
 * cooler-status screens on the back stack. Two background tasks post to the server with the stored
 * auth token and prefix index: one fetches the badge levels and shows them in a dialog, the other
 * uploads a cooler photo taken with the camera. A local broadcast receiver, registered in onCreate
 * and removed in onDestroy, passes scene-upload progress to the employee home while it is on
 * screen. Permission and activity results go on to the hosted fragments, except the cooler photo,
 * which is handled here.
 */
package com.melretia.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melretia.abstractclass.BaseActivity;
import com.melretia.adapter.UserBadgeRecordListAdapter;
import com.melretia.common.preferences;
import com.melretia.fragment.FragmentHome2;
import com.melretia.fragment.FragmentProfile;
import com.melretia.fragment.retailer.FragmentOrderRetailer;
import com.melretia.fragment.retailer.FragmentRetailerCoolerStatus;
import com.melretia.fragment.retailer.FragmentRetailerHome;
import com.melretia.main.AppReceiver;
import com.melretia.model.BadgeRecordModel;
import com.melretia.model.UserLoginModel;
import com.melretia.model.UserUpdateModel;
import com.melretia.services.UploadDataService;
import com.melretia.utility.CommonUtils;
import com.melretia.utility.Constant;
import com.melretia.utility.GsonParserUtils;
import com.melretia.utility.LogoutUtils;
import com.melretia.utility.MyAlertDialog;
import com.melretia.utility.UriFileUtils;
import com.melretia.webservice.WebConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * The signed-in home: one container holding the home of the user's role (FragmentRetailerHome or
 * FragmentHome2) and the screens the homes open in its place.
 */
public class HomeActivity extends BaseActivity {

    /**
     * Request code for the cooler photo. It must stay below 0x10000 so that onActivityResult
     * treats it as this activity's own request and not a fragment's.
     */
    private static final int REQUEST_COOLER_IMAGE = 9301;
    /**
     * The session store, opened in onCreate. It supplies the role, auth token, outlet id, user
     * name and prefix index.
     */
    private SharedPreferences mSharedPreferences_Private;
    /**
     * Target file of the latest camera request, set by Upload_Cooler_Image. onActivityResult skips
     * the upload while it is null.
     */
    private File coolerImageFile;

    /** Scene upload progress, for the employee home's upload dialog. */
    private final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the fragment now in the container is checked, so if another screen is shown the
            // broadcast is dropped.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
            if (fragment instanceof FragmentHome2) {
                // DATA_UPLOADING_START starts the upload display. The only other action the filter
                // lets through, DATA_UPLOADED, ends it and refreshes the image count.
                if (Constant.SceneActions.DATA_UPLOADING_START.equals(intent.getAction())) {
                    ((FragmentHome2) fragment).handleDataUploadingStart();
                } else {
                    ((FragmentHome2) fragment).handleDataUploaded();
                    ((FragmentHome2) fragment).updateImageCount();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mSharedPreferences_Private = getSharedPreferences("CocoColaSharedpreferences", MODE_PRIVATE);
        // The bundle is null only on first creation. After a recreate, the fragment manager
        // restores the container itself, and adding the home again would stack a second copy.
        if (savedInstanceState == null) {
            // Retailer is checked before employee. A user who is neither gets no home fragment and
            // an empty container.
            Fragment home = LogoutUtils.isRetailer(mSharedPreferences_Private) ? FragmentRetailerHome.newInstance(null)
                    : LogoutUtils.isEmployee(mSharedPreferences_Private) ? FragmentHome2.newInstance(null) : null;
            if (home != null) {
                // No back-stack entry is made here, so pressing back from the home leaves the
                // activity.
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, home).commit();
            }
        }
        // Registered on every create and unregistered in onDestroy, so each instance holds exactly
        // one registration.
        IntentFilter filter = new IntentFilter(Constant.SceneActions.DATA_UPLOADING_START);
        filter.addAction(Constant.SceneActions.DATA_UPLOADED);
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        super.onDestroy();
    }

    /**
     * Pushes the replacement onto the back stack, so back returns to the screen it covered,
     * usually the home.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
    }

    /** The signed-in user's profile (user/profile). */
    public void setProfileFragment(Bundle bundle) {
        showFragment(FragmentProfile.newInstance(bundle));
    }

    /** Orders for the outlet's out-of-stock products. */
    public void setOrderRetailerFragment(Bundle bundle) {
        showFragment(FragmentOrderRetailer.newInstance(bundle));
    }

    /** The retailer's coolers and their state (info/coolerStatus). */
    public void setRetailerCoolerStatusFragment(Bundle bundle) {
        showFragment(FragmentRetailerCoolerStatus.newInstance(bundle));
    }

    /**
     * Hands the signed-in retailer to the VirtualHub settings, with the upload service on, then lets
     * AppReceiver start or stop it by its rules.
     */
    public void SetVHConfig(UserLoginModel userLoginModel, boolean isLogin) {
        // Each setter commits synchronously, so these values are on disk before AppReceiver reads
        // them below. The user name is copied from sp_username, which login stores; it is an empty
        // string when absent.
        preferences.setIsLogin(getApplicationContext(), isLogin);
        preferences.setRunAsService(getApplicationContext(), true);
        preferences.setUserName(getApplicationContext(), mSharedPreferences_Private.getString("sp_username", ""));
        // Calls the receiver directly on this thread with an empty intent; no broadcast is sent.
        new AppReceiver().onReceive(getApplicationContext(), new Intent());
    }

    /** Runs the cooler data upload now: a running service is stopped first, since it ignores a start while it runs. */
    public void uploadVHData() {
        stopService(new Intent(getApplicationContext(), UploadDataService.class));
        startService(new Intent(getApplicationContext(), UploadDataService.class));
        // The toast only reports that a start was requested; it does not wait for the service.
        Toast.makeText(this, getString(R.string.vh_upload_started), Toast.LENGTH_SHORT).show();
    }

    /** Takes a picture of the cooler, then saves it through coolerImage/save. */
    public void Upload_Cooler_Image() {
        // The timestamp gives each capture its own file in the external cache. A later capture
        // overwrites the field, so only the newest picture is uploaded.
        coolerImageFile = new File(getExternalCacheDir(), "COOLER_" + System.currentTimeMillis() + ".jpg");
        // The camera app writes through a FileProvider content URI, and the write-permission flag
        // lets it write there.
        Uri output = UriFileUtils.getUriWithFileProvider(this, coolerImageFile);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_COOLER_IMAGE);
    }

    /** The badge levels (user/badgeList) against the user's points. */
    public void StartUserBadgeList() {
        // When CheckNetwork reports no connection, no request is made.
        if (CommonUtils.CheckNetwork(this, null)) {
            new AsyncTask_UserBadgeList().execute();
        }
    }

    /** The answer of user/badgeList. */
    private static class BadgeListModel {
        /**
         * Gson fills these fields by name from the JSON. A field missing from the answer stays
         * false or null.
         */
        boolean success;
        String message;
        List<BadgeRecordModel> records;
    }

    /**
     * Posts the auth token to user/badgeList off the main thread, then builds the badge dialog
     * from the answer on the main thread.
     */
    private class AsyncTask_UserBadgeList extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            FormBody body = new FormBody.Builder().add("authToken", mSharedPreferences_Private.getString("sp_authtoken", "")).build();
            // The URL base is chosen by the stored prefix index, which is 0 when unset.
            return new CommonUtils().OKHTTP_PostConnection(WebConfig.getURIV1(mSharedPreferences_Private.getInt("sp_prefix_index", 0), WebConfig.WS_USER_BADGE_LIST), body);
        }

        @Override
        protected void onPostExecute(String result) {
            // The answer can arrive after the activity has begun finishing, when there is no
            // window left to show a dialog in.
            if (isFinishing()) {
                return;
            }
            BadgeListModel model = null;
            try {
                // A no-permission answer becomes a failed model carrying TOKEN_NOT_VALID, so the
                // token check below treats it like a server message.
                if (WebConfig.NoPermission(result)) {
                    model = new BadgeListModel();
                    model.message = WebConfig.TOKEN_NOT_VALID;
                } else {
                    // fromJson returns null for null or empty input, and malformed JSON throws
                    // into the catch. Both cases leave model null and lead to the server-down
                    // dialog.
                    model = new Gson().fromJson(result, BadgeListModel.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The error dialog appears when nothing could be parsed, or on a failure whose message
            // isTokenInvaild does not claim. When isTokenInvaild returns true, no dialog is shown
            // here.
            if (model == null || (!model.success && !LogoutUtils.isTokenInvaild(HomeActivity.this, model.message))) {
                MyAlertDialog dialog = new MyAlertDialog(HomeActivity.this);
                dialog.setMyAlertDialog(R.drawable.ic_network, getString(R.string.server_down_title),
                        model == null ? getString(R.string.server_down_message) : model.message, true, getString(R.string.alert_OK), false, null, false, null, null);
                dialog.show();
            }
            if (model == null || !model.success) {
                return;
            }
            UserLoginModel user = GsonParserUtils.getUserLoginModel(HomeActivity.this);
            // A missing user or points value counts as 0. With no stored login, earned and need
            // are both 0.
            int earned = user == null || user.getTotalPoints() == null ? 0 : user.getTotalPoints();
            int need = user == null || user.getPointsToNextAchievementLevel() == null ? 0 : user.getPointsToNextAchievementLevel();
            List<BadgeRecordModel> rows = new ArrayList<>();
            // A null first row goes ahead of the records, so the list has at least one row even
            // when records is null or empty.
            rows.add(null);
            if (model.records != null) {
                rows.addAll(model.records);
            }
            // The list view is built in code and shown as the dialog's content; OK only closes the
            // dialog.
            ListView listView = new ListView(HomeActivity.this);
            listView.setAdapter(new UserBadgeRecordListAdapter(HomeActivity.this, rows, earned, need, LogoutUtils.isRetailer(mSharedPreferences_Private)));
            new AlertDialog.Builder(HomeActivity.this).setTitle(R.string.badgelist_title).setView(listView)
                    .setPositiveButton(R.string.alert_OK, null).show();
        }
    }

    private class AsyncTask_CoolerImageSave extends AsyncTask<File, Void, String> {
        @Override
        protected String doInBackground(File... files) {
            // Multipart form with the token, the outlet id (empty when unset) and the picture file
            // as part "image".
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("authToken", mSharedPreferences_Private.getString("sp_authtoken", ""))
                    .addFormDataPart("outletId", mSharedPreferences_Private.getString("sp_outlet_id", ""))
                    .addFormDataPart("image", files[0].getName(), RequestBody.create(MediaType.parse("image/jpg"), files[0])).build();
            // This call uses the V2 base, while the badge list uses V1.
            return new CommonUtils().OKHTTP_PostConnection(WebConfig.getURIV2(mSharedPreferences_Private.getInt("sp_prefix_index", 0), WebConfig.WS_COOLERIMAGE_SAVE), body);
        }

        @Override
        protected void onPostExecute(String result) {
            UserUpdateModel model = null;
            try {
                model = new Gson().fromJson(result, UserUpdateModel.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null model means there was no usable answer and shows the server-down toast.
            // Otherwise the server's message is shown, unless isTokenInvaild claims it.
            if (model == null) {
                Toast.makeText(HomeActivity.this, getString(R.string.server_down_message), Toast.LENGTH_LONG).show();
            } else if (!LogoutUtils.isTokenInvaild(HomeActivity.this, model.getMessage())) {
                Toast.makeText(HomeActivity.this, model.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Permissions asked through this activity on a fragment's behalf are answered here; the
     * fragments get them too.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every fragment the manager holds receives the result, whether or not it made the
        // request.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A fragment's own requests (upper bits set) were already routed to it by super.
        if ((requestCode & 0xffff0000) != 0) {
            return;
        }
        // The cooler photo is consumed here and never passed to the fragments.
        if (requestCode == REQUEST_COOLER_IMAGE) {
            // A cancelled capture, an empty file or no network skips the upload; the file stays in
            // the cache.
            if (resultCode == RESULT_OK && coolerImageFile != null && coolerImageFile.length() > 0 && CommonUtils.CheckNetwork(this, null)) {
                new AsyncTask_CoolerImageSave().execute(coolerImageFile);
            }
            return;
        }
        // Any other request of this activity's own goes to every fragment, so a fragment that
        // started it through the activity can match its request code.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
