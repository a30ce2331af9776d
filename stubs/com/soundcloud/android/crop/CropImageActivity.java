package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for android-crop's crop screen (not served as the app calls it): takes the centred part
 * of the picture with the asked aspect (when cropping is on), scales it down to the maximum size and
 * writes it as JPEG of the asked quality to the output.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (InputStream in = getContentResolver().openInputStream(intent.getData())) {
            // Ignores the EXIF orientation, which android-crop applies when it loads the picture.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IllegalArgumentException("Not an image: " + intent.getData());
            }
            int aspectX = intent.getIntExtra(Crop.EXTRA_ASPECT_X, 0);
            int aspectY = intent.getIntExtra(Crop.EXTRA_ASPECT_Y, 0);
            // No crop screen: android-crop lets the user move the box, but this stub takes the
            // largest centred box of the asked aspect and never answers RESULT_CANCELED.
            if (intent.getBooleanExtra(Crop.EXTRA_CROP, true) && aspectX > 0 && aspectY > 0) {
                int width = Math.min(bitmap.getWidth(), bitmap.getHeight() * aspectX / aspectY);
                int height = width * aspectY / aspectX;
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
            }
            int maxX = intent.getIntExtra(Crop.EXTRA_MAX_X, 0);
            int maxY = intent.getIntExtra(Crop.EXTRA_MAX_Y, 0);
            if (maxX > 0 && maxY > 0 && (bitmap.getWidth() > maxX || bitmap.getHeight() > maxY)) {
                float scale = Math.min((float) maxX / bitmap.getWidth(), (float) maxY / bitmap.getHeight());
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            }
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, intent.getIntExtra(Crop.EXTRA_QUALITY, 90), out);
            }
            setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        } catch (Exception e) {
            setResult(Crop.RESULT_ERROR, new Intent().putExtra(Crop.EXTRA_ERROR, e));
        }
        finish();
    }
}
