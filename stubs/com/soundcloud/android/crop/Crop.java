package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Stand-in for the fork of android-crop that the app calls (withImageQuality, withIsCropEnable are
 * not in the served android-crop): CropImageActivity makes the output image and answers
 * REQUEST_CROP with it, or RESULT_ERROR with the error.
 */
public class Crop {

    public static final int REQUEST_CROP = 6709;
    public static final int RESULT_ERROR = 404;

    static final String EXTRA_ASPECT_X = "aspect_x";
    static final String EXTRA_ASPECT_Y = "aspect_y";
    static final String EXTRA_MAX_X = "max_x";
    static final String EXTRA_MAX_Y = "max_y";
    static final String EXTRA_QUALITY = "quality";
    static final String EXTRA_CROP = "crop";
    static final String EXTRA_ERROR = "error";

    private final Intent cropIntent = new Intent();

    private Crop(Uri source, Uri destination) {
        cropIntent.setData(source);
        cropIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, destination);
    }

    public static Crop of(Uri source, Uri destination) {
        return new Crop(source, destination);
    }

    public Crop withAspect(int x, int y) {
        cropIntent.putExtra(EXTRA_ASPECT_X, x).putExtra(EXTRA_ASPECT_Y, y);
        return this;
    }

    public Crop withMaxSize(int width, int height) {
        cropIntent.putExtra(EXTRA_MAX_X, width).putExtra(EXTRA_MAX_Y, height);
        return this;
    }

    public Crop withImageQuality(int quality) {
        cropIntent.putExtra(EXTRA_QUALITY, quality);
        return this;
    }

    /** false keeps the whole picture (only scaled to the maximum size). */
    public Crop withIsCropEnable(boolean crop) {
        cropIntent.putExtra(EXTRA_CROP, crop);
        return this;
    }

    public void start(Activity activity) {
        activity.startActivityForResult(cropIntent.setClass(activity, CropImageActivity.class), REQUEST_CROP);
    }

    public void start(Activity activity, Fragment fragment) {
        fragment.startActivityForResult(cropIntent.setClass(activity, CropImageActivity.class), REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }
}
