package com.melretia.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;

public class NewFontUtils {

    public static final class FONT {
        public static final String ROBOTO_REGULAR = "roboto_regular.ttf";
        public static final String ROBOTO_MEDIUM = "roboto_medium_app.ttf";
        public static final String DEJAVUSERIFCONDENSED = "deja_vu_serif_condensed.ttf";
        public static final String HELVETICABOLD = "helvetica_bold.ttf";
    }

    /**
     * Never returns null. A null or empty str gives an empty SpannableString, and otherwise one
     * span with the typeface of the font file fontPath, from the app's assets, covers the whole
     * text.
     */
    public static final SpannableString getSpannableFont(Context ctx, String str, String fontPath) {
        SpannableString sstr = new SpannableString("");
        if (!TextUtils.isEmpty(str)) {
            sstr = new SpannableString(str);
            // Exclusive at both ends, so text inserted later at either edge does not pick up the
            // typeface.
            sstr.setSpan(new FontSpan(Typeface.createFromAsset(ctx.getAssets(), fontPath)), 0, sstr.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sstr;
    }

    /** Draws and measures its text in the given typeface. */
    private static final class FontSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        FontSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }
}
