package com.melretia.utility;

import android.text.TextUtils;
import android.widget.TextView;

/**
 * Null-safe text setters.
 */
public class TextViewUtils {

    public static void setText(TextView textView, String text) {
        textView.setText(text == null ? "" : text);
    }

    public static void setText(TextView textView, String label, String value) {
        setText(textView, (label == null ? "" : label) + (value == null ? "" : value));
    }

    /**
     * Shows blankText instead when the value is empty.
     */
    public static void setText(TextView textView, String label, String value, String blankText) {
        if (TextUtils.isEmpty(value) || value.trim().equalsIgnoreCase("null")) {
            setText(textView, blankText);
        } else {
            setText(textView, label, value);
        }
    }
}
