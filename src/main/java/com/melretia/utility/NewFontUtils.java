package com.melretia.utility;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;

public class NewFontUtils {

    public static final class FONT {
        public static final String ROBOTO_REGULAR = "roboto_regular.ttf";
        public static final String ROBOTO_MEDIUM = "roboto_medium_app.ttf";
        public static final String DEJAVUSERIFCONDENSED = "deja_vu_serif_condensed.ttf";
        public static final String HELVETICABOLD = "helvetica_bold.ttf";
    }

    /**
     * Never returns null. A null or empty str gives an empty SpannableString, and otherwise one
     * TypefaceSpan built from fontPath covers the whole text.
     */
    public static final SpannableString getSpannableFont(Context ctx, String str, String fontPath) {
        SpannableString sstr = new SpannableString("");
        if (!TextUtils.isEmpty(str)) {
            sstr = new SpannableString(str);
            // Exclusive at both ends, so text inserted later at either edge does not pick up the
            // typeface.
            sstr.setSpan(new TypefaceSpan(fontPath), 0, sstr.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sstr;
    }
}
