/*
 * Builds and shows the library's modal dialogs through a support FragmentManager: an error notice,
 * a permission confirmation and quality-check notices. The two instance methods wrap the nested
 * dialog fragments, each of which stores its inputs in an arguments Bundle from newInstance and
 * reads them back in onCreateDialog. Request codes choose the behaviour: 1 and 2 pick the camera
 * or storage permission to request, 11 and 12 pick the quality layout and window height. Both
 * instance methods show under the shared DIALOG_TAG.
 */
package com.melretia.ircamera.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Window;

import com.melretia.ircamera.R;

import static com.melretia.ircamera.utils.Config.DIALOG_TAG;

public class DialogUtil {
    /**
     * Request codes for the permission and quality check dialogs.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * Codes 1 and 2 are also passed to requestPermissions, so the activity's permission result
     * callback receives the same values.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 2;
    private static final int REQUEST_QUALITY_CHECK_IN_PROGRESS = 11;
    private static final int REQUEST_QUALITY_IS_NOT_GOOD_ENOUGH = 12;
    /**
     * Set once in the constructor; every show call goes through this manager.
     */
    private FragmentManager mFragmentManager;

    public DialogUtil(FragmentManager fragmentManager) {
        this.mFragmentManager = fragmentManager;
    }

    // Shows error message dialog.
    public void showErrorDialog(String message) {
        // Pressing OK on this dialog finishes the hosting activity.
        ErrorDialog.newInstance(message).show(mFragmentManager, DIALOG_TAG);
    }

    // Shows OK/Cancel confirmation dialog about a permission.
    public void showConfirmationDialog(int requestCode, String message) {
        // Only request codes 1 and 2 trigger a permission request on OK; any other code just
        // closes the dialog.
        ConfirmationDialog.newInstance(requestCode, message).show(mFragmentManager, DIALOG_TAG);
    }

    /**
     * Shows a dialog telling the user that the image quality check is in progress
     * or that the image quality is not good enough.
     */
    public static class QualityCheckDialog extends android.support.v4.app.DialogFragment {
        private static final String REQUEST_CODE = "requestCode";

        public static QualityCheckDialog newInstance(int requestCode) {
            QualityCheckDialog qualityCheckDialog = new QualityCheckDialog();
            Bundle bundle = new Bundle();
            // The code travels in the arguments Bundle so it is still there when the framework
            // recreates the fragment.
            bundle.putInt(REQUEST_CODE, requestCode);
            qualityCheckDialog.setArguments(bundle);
            return qualityCheckDialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Code 11 shows the in-progress layout, code 12 the poor-quality one; any other code
            // yields a dialog with no content view.
            if (getArguments().getInt(REQUEST_CODE) == REQUEST_QUALITY_CHECK_IN_PROGRESS) {
                builder.setView(inflater.inflate(R.layout.quality_check_in_progress_layout, null));
            } else if (getArguments().getInt(REQUEST_CODE) == REQUEST_QUALITY_IS_NOT_GOOD_ENOUGH) {
                builder.setView(inflater.inflate(R.layout.quality_is_not_good_enough_layout, null));
            }
            return builder.create();
        }

        @Override
        public void onResume() {
            super.onResume();
            // The window is sized on each resume, once the dialog exists, and a null window keeps
            // its default size.
            Window window = getDialog().getWindow();
            if (window == null) return;
            Resources resources = getResources();
            int width = resources.getDimensionPixelSize(R.dimen.popup_width);
            int height = resources.getDimensionPixelSize(R.dimen.popup_height);
            // Code 12 gets the taller popup_height_big; every other code, e.g. 11, uses
            // popup_height.
            int heightInPixel = getArguments().getInt(REQUEST_CODE) == REQUEST_QUALITY_IS_NOT_GOOD_ENOUGH ? resources.getDimensionPixelSize(R.dimen.popup_height_big) : height;
            window.setLayout(width, heightInPixel);
        }
    }

    /**
     * Shows OK/Cancel confirmation dialog about camera or storage permission.
     */
    public static class ConfirmationDialog extends android.support.v4.app.DialogFragment {

        private static final String REQUEST_CODE = "requestCode";
        private static final String ARG_MESSAGE = "message";


        /**
         * The message and request code are both kept in arguments, read back in onCreateDialog and
         * in the OK handler.
         */
        public static ConfirmationDialog newInstance(int requestCode, String message) {
            ConfirmationDialog confirmationDialog = new ConfirmationDialog();
            Bundle bundle = new Bundle();
            bundle.putInt(REQUEST_CODE, requestCode);
            bundle.putString(ARG_MESSAGE, message);
            confirmationDialog.setArguments(bundle);
            return confirmationDialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(getArguments().getString(ARG_MESSAGE));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Runtime permission requests exist from API 23; on older versions OK only
                    // dismisses the dialog.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (getArguments().getInt(REQUEST_CODE) == REQUEST_CAMERA_PERMISSION) {
                            activity.requestPermissions(new String[]{Manifest.permission.CAMERA},
                                    REQUEST_CAMERA_PERMISSION);
                        } else if (getArguments().getInt(REQUEST_CODE) == REQUEST_STORAGE_PERMISSION) {
                            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_STORAGE_PERMISSION);
                        }
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel treats a refused permission as fatal and closes the whole activity;
                    // the null check covers a fragment with no activity.
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });
            return builder.create();
        }
    }


    /**
     * Shows an error message dialog.
     */
    public static class ErrorDialog extends android.support.v4.app.DialogFragment {

        private static final String ARG_MESSAGE = "message";

        /**
         * Only the message is stored; no request code is needed, since OK always finishes the
         * activity.
         */
        public static ErrorDialog newInstance(String message) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getArguments().getString(ARG_MESSAGE));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Confirming an error ends the activity, so this dialog suits failures the
                    // screen cannot recover from.
                    getActivity().finish();
                }
            });
            return builder.create();
        }

    }
}
