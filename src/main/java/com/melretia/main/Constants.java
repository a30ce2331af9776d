package com.melretia.main;

import android.os.Environment;

import java.io.File;

/**
 * Where the VirtualHub keeps its files (firmware images among them).
 */
public class Constants {
	public static final File BASE_FOLDER = new File(Environment.getExternalStorageDirectory(), Common.smartDeviceLogFolder);
}
