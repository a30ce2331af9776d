package com.melretia.validator;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import com.melretia.activity.R;

/**
 * Checks that a field is not blank (spaces alone count as blank).
 */
public class BlankValidator {

    private final Context context;

    public BlankValidator(Context context) {
        this.context = context;
    }

    /** With showError, a blank field shows the standard message. */
    public boolean IsValid(EditText editText, boolean showError) {
        return IsValid(editText, context.getString(R.string.validator_blank_message), showError);
    }

    /** With showError, a blank field shows errorMessage; a filled one clears its error. */
    public boolean IsValid(EditText editText, String errorMessage, boolean showError) {
        boolean valid = !TextUtils.isEmpty(editText.getText().toString().trim());
        if (showError) {
            editText.setError(valid ? null : errorMessage);
        }
        return valid;
    }
}
