package com.font;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Stand-in for the maker's font helper (not served): a typeface from the app's assets/fonts.
 */
public class FontUtils {

    public static Typeface getFont(Context context, String fileName) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName);
    }
}
