/*
 * Keeps a single static handle to the "GlobalSettings" file. createSharedPref must run first, or
 * clearAll does nothing.
 */
package com.melretia.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings kept apart from the session store; logout clears them.
 */
public class GlobalSettings {

    private static SharedPreferences sharedPreferences;

    public static void createSharedPref(Context context) {
        sharedPreferences = context.getApplicationContext().getSharedPreferences("GlobalSettings", Context.MODE_PRIVATE);
    }

    public static void clearAll() {
        if (sharedPreferences != null) {
            sharedPreferences.edit().clear().commit();
        }
    }
}
