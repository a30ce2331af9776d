package com.melretia;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;

import android.Manifest;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.widget.EditText;

import com.melretia.activity.HomeActivity;
import com.melretia.activity.LoginActivity;
import com.melretia.activity.R;
import com.melretia.main.Common;

import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import java.util.concurrent.Callable;

import server.Backend;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the backend replacement runs on this machine, fresh from its data file
 * for each test, and the app's server setting points at it.
 */
public abstract class AppTest {

    protected static Backend backend;

    @Before
    public void startBackend() throws Exception {
        if (backend == null) {
            backend = new Backend(0);
        }
        backend.reset();
        System.setProperty("melretia.server", backend.url());
        // The support library keeps one LocalBroadcastManager per process: a new test is a new
        // process, so the last test's receivers must not hear this one's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // FileProvider keeps the folders of its authority per process too.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences session() {
        return context().getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);
    }

    /**
     * Signs in through the launcher as the given user and returns the home it opens, with the
     * app's permissions granted and location providers on.
     */
    protected static HomeActivity signInToHome(String userName, String password) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_username)).setText(userName);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        return Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** A picture of vertical stripes of two shades of the colour: sharp, and of that hue on average. */
    protected static File stripedPicture(String name, int color, int darker) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                bitmap.setPixel(x, y, x % 2 == 0 ? color : darker);
            }
        }
        File file = new File(context().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Plays a camera or gallery app: writes the picture where the app asked for it. */
    protected static void copy(File picture, Uri to) throws Exception {
        try (InputStream in = new FileInputStream(picture); OutputStream out = context().getContentResolver().openOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** A VirtualHub's device: Bluetooth LE on, its battery state, and the stand-in coolers fresh from their data file. */
    protected static void hubDevice() throws Exception {
        Field coolers = Class.forName("coolerIoT.Cooler").getDeclaredField("coolers");
        coolers.setAccessible(true);
        coolers.set(null, null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The device's battery state, which Android always keeps as a sticky broadcast.
        context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
    }

    /** Runs the main looper, letting the scan's 10 s pass, until the hub reports it waits again. */
    protected static void runCycle() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!Common.lastUpdatedMessage.endsWith("Waiting for next execution") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertTrue(Common.lastUpdatedMessage, Common.lastUpdatedMessage.endsWith("Waiting for next execution"));
    }

    /** Runs the main looper until the condition holds (background work included), or fails. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }
}
