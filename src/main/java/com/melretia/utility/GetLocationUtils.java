/*
 * Wraps LocationManager for one screen, with this object as the manager's listener. onCreate asks
 * for the permission or the settings when they are needed; otherwise it subscribes to each enabled
 * chosen provider and seeds the fix from the newest last-known one. The host passes its permission
 * and settings results back in so that onCreate runs again, and it must call onDestroy to
 * unsubscribe. Each fix is stored in the field and in preferences, then handed to the optional
 * LocationListenerUtils.
 */
package com.melretia.utility;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.List;
import java.util.Locale;

/**
 * The device's location for a screen: updates from the chosen providers while the screen lives,
 * the latest fix (also kept in "LocationSharedpreferences" as sp_latitude / sp_longitude for the
 * outlet requests), and the location helpers the screens share.
 */
public class GetLocationUtils implements LocationListener {

    /**
     * Callbacks for the screen; they mirror LocationListener's, without onStatusChanged.
     */
    public interface LocationListenerUtils {
        void onLocationChanged(Location location);

        void onProviderDisabled(String provider);

        void onProviderEnabled(String provider);
    }

    /**
     * The host must pass these request codes back unchanged into onRequestPermissionsResult and
     * onActivityResult.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 4201;
    public static final int REQUEST_LOCATION_SETTINGS = 4202;
    /**
     * Updates come at most every 10 s and only after a move of 10 m.
     */
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    private final Activity activity;
    private final Fragment fragment;
    private final boolean useGps;
    private final boolean askToEnableLocation;
    private final boolean useNetwork;
    private final LocationManager locationManager;
    /**
     * Null until it is set; every callback checks it first.
     */
    private LocationListenerUtils listener;
    /**
     * The latest fix; null until one arrives.
     */
    private Location location;

    /**
     * @param fragment            the fragment that asks on the activity's behalf, or null
     * @param useGps              take fixes from GPS
     * @param askToEnableLocation open the location settings when no chosen provider is on
     * @param useNetwork          take fixes from the network provider
     */
    public GetLocationUtils(Activity activity, Fragment fragment, boolean useGps, boolean askToEnableLocation, boolean useNetwork) {
        this.activity = activity;
        this.fragment = fragment;
        this.useGps = useGps;
        this.askToEnableLocation = askToEnableLocation;
        this.useNetwork = useNetwork;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListenerUtils(LocationListenerUtils listener) {
        this.listener = listener;
    }

    private boolean hasPermission() {
        // Only ACCESS_FINE_LOCATION decides whether updates may start.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private String[] providers() {
        // With both flags set, GPS comes first and then network; otherwise there is one provider,
        // and with neither flag set the network provider is used.
        return useGps && useNetwork ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{useGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER};
    }

    /** Starts the updates; asks for the permission or the settings first when they are missing. */
    @SuppressLint("MissingPermission")
    public void onCreate() {
        // Without the permission, the request is sent and onCreate returns;
        // onRequestPermissionsResult calls it again once the permission is granted.
        if (!hasPermission()) {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            if (fragment != null) {
                // The request goes through the fragment, so the result arrives in the fragment's
                // onRequestPermissionsResult.
                fragment.requestPermissions(permissions, REQUEST_LOCATION_PERMISSION);
            } else {
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_LOCATION_PERMISSION);
            }
            return;
        }
        boolean enabled = false;
        for (String provider : providers()) {
            if (locationManager.isProviderEnabled(provider)) {
                enabled = true;
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
                Location last = locationManager.getLastKnownLocation(provider);
                // Keeps the newer of the last-known fixes: if GPS has one at 1000 ms and network
                // has one at 2000 ms, the network fix wins.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    setLocation(last);
                }
            }
        }
        // The settings screen opens only when no chosen provider was enabled; onActivityResult
        // runs onCreate again on return.
        if (!enabled && askToEnableLocation) {
            Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            if (fragment != null) {
                fragment.startActivityForResult(settings, REQUEST_LOCATION_SETTINGS);
            } else {
                activity.startActivityForResult(settings, REQUEST_LOCATION_SETTINGS);
            }
        }
    }

    public void onDestroy() {
        // Must be called when the screen ends; otherwise the manager keeps this object, and
        // through it the activity, receiving updates.
        locationManager.removeUpdates(this);
    }

    /** Asks each enabled provider for one fresh fix, which comes to onLocationChanged. */
    @SuppressLint("MissingPermission")
    public void LocationUpdateRequest() {
        if (!hasPermission()) {
            return;
        }
        for (String provider : providers()) {
            if (locationManager.isProviderEnabled(provider)) {
                // Providers that are off are skipped; a null looper makes the callback arrive on
                // the calling thread's looper.
                locationManager.requestSingleUpdate(provider, this, null);
            }
        }
    }

    public boolean isLocationAvailable() {
        return location != null;
    }

    /**
     * Reads 0 until a fix exists; isLocationAvailable tells that case apart from a real 0.
     */
    public double getLatitude() {
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    /**
     * Uses Double's text form, e.g. "12.5".
     */
    public String getLatitudeText() {
        return String.valueOf(getLatitude());
    }

    public String getLongitudeText() {
        return String.valueOf(getLongitude());
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION && hasPermission()) {
            // Runs again only when the permission was actually granted; a refusal leaves the
            // screen with no updates.
            onCreate();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            // Runs whatever the result code, since the user may have turned a provider on.
            onCreate();
        }
    }

    private void setLocation(Location newLocation) {
        location = newLocation;
        // apply writes in the background; each double is stored in its text form.
        activity.getSharedPreferences("LocationSharedpreferences", Context.MODE_PRIVATE).edit()
                .putString("sp_latitude", String.valueOf(newLocation.getLatitude()))
                .putString("sp_longitude", String.valueOf(newLocation.getLongitude()))
                .apply();
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        if (newLocation != null) {
            // A null fix is not stored, but it is still passed to the listener.
            setLocation(newLocation);
        }
        if (listener != null) {
            listener.onLocationChanged(newLocation);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (listener != null) {
            listener.onProviderEnabled(provider);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (listener != null) {
            listener.onProviderDisabled(provider);
        }
    }

    public static float getDistanceInMeters(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        float[] results = new float[1];
        Location.distanceBetween(fromLatitude, fromLongitude, toLatitude, toLongitude, results);
        // Only the distance is asked for, so results needs one slot, holding meters.
        return results[0];
    }

    /** Opens directions from one point to the other in a maps app. */
    public static void MapDirection(Context context, double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        // Locale.US keeps the decimal point a dot, and %f prints six decimals, so 12.5 becomes
        // "12.500000". FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the intent.
        Uri uri = Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f", fromLatitude, fromLongitude, toLatitude, toLongitude));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The address lines of the point, joined with ", "; "" when none is known. Blocks. */
    public static String getCompleteAddressString(Context context, double latitude, double longitude) {
        try {
            // At most one address is requested.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.isEmpty()) {
                return "";
            }
            Address address = addresses.get(0);
            StringBuilder text = new StringBuilder();
            // The index is inclusive; an address with no lines has index -1, so the loop is
            // skipped and "" is returned. Lines "A" and "B" give "A, B".
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                text.append(i == 0 ? "" : ", ").append(address.getAddressLine(i));
            }
            return text.toString();
        } catch (Exception e) {
            // Any failure, such as a missing geocoder service or an I/O error, gives "".
            return "";
        }
    }
}
