/*
 * Static accessors for the VirtualHub settings. Each one reads or writes a single key of a private
 * file opened through the application context, with a fixed default when the key is unset. Every
 * setter commits synchronously, so a read made straight afterwards sees the new value.
 */
package com.melretia.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The VirtualHub settings: login state, how the upload service runs, and where it logs.
 */
public class preferences {

	private static SharedPreferences get(Context context) {
		// Going through the application context gives the same file from any context and holds no
		// activity.
		return context.getApplicationContext().getSharedPreferences("VirtualHubPreferences", Context.MODE_PRIVATE);
	}

	public static boolean getIsLogin(Context context) {
		return get(context).getBoolean("IsLogin", false);
	}

	public static void setIsLogin(Context context, boolean value) {
		get(context).edit().putBoolean("IsLogin", value).commit();
	}

	public static boolean getRunAsService(Context context) {
		return get(context).getBoolean("RunAsService", false);
	}

	public static void setRunAsService(Context context, boolean value) {
		get(context).edit().putBoolean("RunAsService", value).commit();
	}

	public static boolean getRunContinuously(Context context) {
		return get(context).getBoolean("RunContinuously", false);
	}

	public static void setRunContinuously(Context context, boolean value) {
		get(context).edit().putBoolean("RunContinuously", value).commit();
	}

	/** Minutes between two upload cycles. */
	public static int getServiceFrequency(Context context) {
		// Defaults to 15 minutes.
		return get(context).getInt("ServiceFrequency", 15);
	}

	public static void setServiceFrequency(Context context, int minutes) {
		get(context).edit().putInt("ServiceFrequency", minutes).commit();
	}

	public static boolean getUseGPSService(Context context) {
		return get(context).getBoolean("UseGPSService", false);
	}

	public static boolean getEnableNotification(Context context) {
		return get(context).getBoolean("EnableNotification", true);
	}

	/** The weakest signal (dBm) of a cooler that is still visited. */
	public static int getRSSIRange(Context context) {
		// Defaults to -100 dBm.
		return get(context).getInt("RSSIRange", -100);
	}

	public static int getImageDownloadCount(Context context) {
		return get(context).getInt("ImageDownloadCount", 1);
	}

	public static String getStoragePath(Context context) {
		// Defaults to a VirtualHub folder under the app's internal files directory; the folder is
		// not created here.
		return get(context).getString("StoragePath", new File(context.getApplicationContext().getFilesDir(), "VirtualHub").getPath());
	}

	public String getUserName(Context context) {
		return get(context).getString("UserName", "");
	}

	public static void setUserName(Context context, String userName) {
		get(context).edit().putString("UserName", userName).commit();
	}
}
