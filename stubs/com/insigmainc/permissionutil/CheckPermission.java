package com.insigmainc.permissionutil;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's permission helper (not served), over Android's runtime permissions:
 * the given permissions (null: every dangerous permission the manifest asks for) are checked and,
 * when missing, requested; all granted calls isGranted, any refused calls onStopApp.
 */
public class CheckPermission {

    private static final int REQUEST_PERMISSIONS = 4101;
    private final Activity activity;
    private final String[] permissions;
    private final CPCallback callback;

    public CheckPermission(Activity activity, String[] permissions, CPCallback callback) {
        this.activity = activity;
        this.permissions = permissions;
        this.callback = callback;
    }

    private String[] wanted() throws PackageManager.NameNotFoundException {
        if (permissions != null) {
            return permissions;
        }
        PackageManager packageManager = activity.getPackageManager();
        PackageInfo info = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
        List<String> dangerous = new ArrayList<>();
        if (info.requestedPermissions != null) {
            for (String permission : info.requestedPermissions) {
                try {
                    PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
                    if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                        dangerous.add(permission);
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                    // not a platform permission
                }
            }
        }
        return dangerous.toArray(new String[0]);
    }

    public boolean IsPermissionsGranted() {
        List<String> missing = new ArrayList<>();
        try {
            for (String permission : wanted()) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (missing.isEmpty()) {
            callback.isGranted();
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                callback.onStopApp();
                return;
            }
        }
        callback.isGranted();
    }

    /** Nothing of this helper's is started for a result. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
