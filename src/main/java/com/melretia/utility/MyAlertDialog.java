package com.melretia.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * The app's message dialog: optional icon and title, a message, and up to two buttons whose
 * clicks (and back) are handed to the listener with the isFinish flag and tag given.
 */
public class MyAlertDialog {

    public interface OnAlertActivityListener {
        void onPositiveClick(boolean isFinish, Object tag);

        void onNegativeClick(Object tag);

        void onBackPressedAlert(boolean isFinish, Object tag);
    }

    private final Context context;
    private AlertDialog alertDialog;

    public MyAlertDialog(Context context) {
        this.context = context;
    }

    public void setMyAlertDialog(int iconResId, String title, String message, boolean showPositive, String positiveText,
                                 boolean showNegative, String negativeText, final boolean isFinish, final Object tag,
                                 final OnAlertActivityListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message).setCancelable(true);
        if (iconResId != 0) {
            builder.setIcon(iconResId);
        }
        if (title != null) {
            builder.setTitle(title);
        }
        if (showPositive) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onPositiveClick(isFinish, tag);
                    }
                }
            });
        }
        if (showNegative) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegativeClick(tag);
                    }
                }
            });
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onBackPressedAlert(isFinish, tag);
                }
            }
        });
        alertDialog = builder.create();
    }

    public void show() {
        alertDialog.show();
    }
}
