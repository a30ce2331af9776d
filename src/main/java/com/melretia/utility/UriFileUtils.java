package com.melretia.utility;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Uris for the app's picture files, and the file behind a picked or cropped picture's Uri.
 */
public class UriFileUtils {

    private final Context context;
    private final Uri uri;

    public UriFileUtils(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /** A content Uri that other apps (the camera) may write to. */
    public static Uri getUriWithFileProvider(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** A file Uri in the app's external cache. */
    public static Uri getUri(Context context, String fileName) {
        return Uri.fromFile(new File(context.getExternalCacheDir(), fileName));
    }

    /**
     * The path of the file behind the Uri; a content Uri's data is first copied into the cache.
     * Null when the Uri can't be read.
     */
    public String getFilePath() {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File copy = new File(context.getExternalCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return copy.getPath();
        } catch (Exception e) {
            return null;
        }
    }
}
