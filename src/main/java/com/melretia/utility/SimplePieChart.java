package com.melretia.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pie of one share: the given percentage filled, from the top clockwise, the rest grey.
 */
public class SimplePieChart extends View {

    private final Paint rest = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint share = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int percentage;

    public SimplePieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        rest.setColor(Color.LTGRAY);
        share.setColor(Color.rgb(198, 40, 40));
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = Math.max(0, Math.min(100, percentage));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        bounds.set(0, 0, getWidth(), getHeight());
        canvas.drawOval(bounds, rest);
        canvas.drawArc(bounds, -90, 360f * percentage / 100, true, share);
    }
}
