package com.lelibrary.androidlelibrary;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lelibrary.androidlelibrary.sqlite.SQLiteHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the LE library's helpers (not served), with the members the app calls.
 */
public class Utils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getLogDateToString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /** A cooler's serial as its name when it advertises none: the last four MAC bytes. */
    public static String getDeviceSerialFromMac(String macAddress, int version) {
        String hex = macAddress == null ? "" : macAddress.replace(":", "").toUpperCase(Locale.US);
        return (version > 0 ? "V" + version + "-" : "") + (hex.length() > 8 ? hex.substring(hex.length() - 8) : hex);
    }

    /** Copies the database to the app's external files; null when that fails. */
    public static File copyDBToLocal(Application application) {
        File source = application.getDatabasePath(SQLiteHelper.DATABASE_NAME);
        File folder = application.getExternalFilesDir(null);
        if (!source.exists() || folder == null) {
            return null;
        }
        File target = new File(folder, SQLiteHelper.DATABASE_NAME);
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return target;
        } catch (Exception e) {
            return null;
        }
    }

    public static long getUnixTime() {
        return System.currentTimeMillis() / 1000;
    }

    /** "24:DA:11:..." or "24da11..." to bytes. */
    public static byte[] hexToBytes(String hex) {
        String clean = hex.replace(":", "");
        byte[] bytes = new byte[clean.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(clean.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The hub server's base, ending in "/": the same setting as the app's server. */
    public static String getBaseURL() {
        return System.getProperty("melretia.server", "http://127.0.0.1:8089") + "/";
    }

    /** "SBB-ST1021.2.36.hex" to "SBB-ST1021_2_36" (or with ".hex" kept). */
    public static String GetModifiedHexFileName(String fileName, boolean keepExtension) {
        String name = fileName.endsWith(".hex") ? fileName.substring(0, fileName.length() - 4) : fileName;
        return name.replace('.', '_') + (keepExtension ? ".hex" : "");
    }

    /** "DataDownloadedAndClockSet" to "Data downloaded and clock set". */
    public static String properCaseToSentence(String text) {
        StringBuilder sentence = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                sentence.append(' ').append(Character.toLowerCase(c));
            } else {
                sentence.append(c);
            }
        }
        return sentence.toString();
    }
}
