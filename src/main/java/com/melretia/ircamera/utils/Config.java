package com.melretia.ircamera.utils;

import android.app.Application;

/**
 * Application subclass that exposes itself through a static field.
 */
public class Config extends Application {

    private static Config configSingleton;

    /**
     * Tag for the log messages.
     */
    public static final String LOG_TAG = "IRCamera";

    /**
     * Tag for the dialog fragments.
     */
    public static final String DIALOG_TAG = "IRCameraDialog";

    /**
     * The height of the Image capturing resolution.
     */
    public static final int MAX_IMAGE_RESOLUTION_HEIGHT = 2448;

    /**
     * The width of the Image capturing resolution.
     */
    public static final int MAX_IMAGE_RESOLUTION_WIDTH = 3264;

    /**
     * The threshold of the bitmap variance.
     * this value is used to detect the bitmap is Blurred or Not.
     */
    public static final int VARIANCE_THRESHOLD = 50;

    /**
     * update the ExifInterface tags
     */
    public static boolean IS_EXIF_ENABLE = true;

    /**
     * Returns the instance of the current object
     * @return the application instance set in {@link #onCreate()}
     */
    public static Config getInstance() {
        // Returns null if called before onCreate has stored the instance.
        return configSingleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The framework creates the Application before other components, so later callers see this
        // value. 3264 x 2448 above is about 8 MP (7,990,272 pixels).
        configSingleton = this;
    }
}
