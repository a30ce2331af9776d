package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for SwipeRevealLayout (not served): its first child is the secondary view (actions),
 * its last the main view; swiping the main view to the left reveals the actions, a swipe right or
 * close() covers them again.
 */
public class SwipeRevealLayout extends FrameLayout {

    private float downX;
    private boolean open;
    ViewBinderHelper binder;
    String id;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private View mainView() {
        return getChildAt(getChildCount() - 1);
    }

    public boolean isOpened() {
        return open;
    }

    public void open(boolean animation) {
        setOpen(true);
    }

    public void close(boolean animation) {
        setOpen(false);
    }

    void setOpen(boolean open) {
        this.open = open;
        View secondary = getChildAt(0);
        mainView().setTranslationX(open && secondary != mainView() ? -secondary.getWidth() : 0);
        if (binder != null) {
            binder.remember(id, open);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > 24;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            setOpen(event.getX() < downX);
        }
        return true;
    }
}
