/*
 * Sets up log4j for the app. Output goes to a rolling file under the preference storage path, at
 * DEBUG level for the root and ERROR for org.apache loggers.
 */
package com.melretia.common;

import android.content.Context;

import com.melretia.main.Common;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;

public class ConfigureLog4J {
	public static void configure(Context context) {
		try {
			final LogConfigurator logConfigurator = new LogConfigurator();

			logConfigurator.setFileName(preferences.getStoragePath(context) + File.separator + Common.smartDeviceLogFileName);
			logConfigurator.setRootLevel(Level.DEBUG);
			// 5 MB (5,242,880 bytes) per file, keeping two backups.
			logConfigurator.setMaxFileSize(1024 * 1024 * 5);
			logConfigurator.setMaxBackupSize(2);
			logConfigurator.setLevel("org.apache", Level.ERROR);
			logConfigurator.configure();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
