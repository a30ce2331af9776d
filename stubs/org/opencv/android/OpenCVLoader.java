package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader (not in the served org.openpnp build): loads the served
 * build's native library for this machine.
 */
public class OpenCVLoader {

    private static boolean loaded;

    public static synchronized boolean initDebug() {
        if (!loaded) {
            nu.pattern.OpenCV.loadLocally();
            loaded = true;
        }
        return true;
    }
}
