package com.melretia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;

/**
 * A radio group laid out as a table: a click on one of its RadioButtons checks it and clears the
 * others, whatever row they stand in.
 */
public class ToggleButtonGroupTableLayout extends TableLayout implements View.OnClickListener {

    public ToggleButtonGroupTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(View v) {
        uncheckAll(this);
        if (v instanceof RadioButton) {
            ((RadioButton) v).setChecked(true);
        }
    }

    private static void uncheckAll(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                ((RadioButton) child).setChecked(false);
            } else if (child instanceof ViewGroup) {
                uncheckAll((ViewGroup) child);
            }
        }
    }
}
