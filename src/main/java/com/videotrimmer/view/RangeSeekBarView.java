package com.videotrimmer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.listener.RangeListener;

/**
 * A bar with two thumbs, the start (index 0) and the end (index 1) of a range, as percentages of
 * the bar (0..100). Dragging a thumb tells the range listeners; the thumbs keep at least the
 * minimum gap, and at most the maximum gap, between them.
 */
public class RangeSeekBarView extends View {
    private final List<RangeListener> listeners = new ArrayList<>();
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbWidth;
    private final double[] values = {0, 100};
    private double minGap;
    private double maxGap = 100;
    private int dragged = -1;

    public RangeSeekBarView(Context context) {
        this(context, null);
    }

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbWidth = 12 * context.getResources().getDisplayMetrics().density;
        rangePaint.setStyle(Paint.Style.STROKE);
        rangePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        rangePaint.setColor(Color.WHITE);
        shadePaint.setColor(0x99000000);
        thumbPaint.setColor(Color.WHITE);
    }

    public void addOnRangeSeekBarListener(RangeListener listener) {
        listeners.add(listener);
    }

    /** The gap the thumbs keep, as percentages of the bar. */
    public void setGapLimits(double minGap, double maxGap) {
        this.minGap = minGap;
        this.maxGap = maxGap;
        setThumbValue(1, values[1]);
    }

    public double getThumbValue(int index) {
        return values[index];
    }

    /** Moves a thumb, within the limits, and tells the listeners of the change. */
    public void setThumbValue(int index, double value) {
        double other = values[1 - index];
        if (index == 0) {
            value = Math.max(0, Math.max(other - maxGap, Math.min(value, other - minGap)));
        } else {
            value = Math.min(100, Math.min(other + maxGap, Math.max(value, other + minGap)));
        }
        values[index] = value;
        for (RangeListener l : listeners) l.onRangeChange(this, index, value);
        invalidate();
    }

    private float xOf(double value) {
        return thumbWidth + (float) (value / 100.0) * (getWidth() - 2 * thumbWidth);
    }

    private double valueAt(float x) {
        float usable = getWidth() - 2 * thumbWidth;
        return usable <= 0 ? 0 : (x - thumbWidth) / usable * 100.0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float start = xOf(values[0]);
        float end = xOf(values[1]);
        int h = getHeight();
        canvas.drawRect(0, 0, start, h, shadePaint);
        canvas.drawRect(end, 0, getWidth(), h, shadePaint);
        canvas.drawRect(start, 0, end, h, rangePaint);
        canvas.drawRect(start - thumbWidth, 0, start, h, thumbPaint);
        canvas.drawRect(end, 0, end + thumbWidth, h, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float toStart = Math.abs(x - (xOf(values[0]) - thumbWidth / 2));
                float toEnd = Math.abs(x - (xOf(values[1]) + thumbWidth / 2));
                dragged = toStart <= toEnd ? 0 : 1;
                if (Math.min(toStart, toEnd) > 2 * thumbWidth) {
                    dragged = -1;
                    return false;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                for (RangeListener l : listeners) l.onRangeStart(this, dragged, values[dragged]);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (dragged < 0) return false;
                setThumbValue(dragged, valueAt(x));
                for (RangeListener l : listeners) l.onRangeMove(this, dragged, values[dragged]);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged < 0) return false;
                for (RangeListener l : listeners) l.onRangeEnd(this, dragged, values[dragged]);
                dragged = -1;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
