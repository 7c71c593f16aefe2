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

import app.listener.FrameRangeListener;

/**
 * A playback position over the video, as a percentage (0..100), with one thumb (index 0). Dragging
 * tells the seek listeners (start, each update, end); with a frame step set, the position moves in
 * whole frames and each step is told too.
 */
public class FrameRangeSeekBarView extends View {
    private final List<FrameRangeListener> listeners = new ArrayList<>();
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double value;
    private double step;
    private boolean dragging;

    public FrameRangeSeekBarView(Context context) {
        this(context, null);
    }

    public FrameRangeSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(0x66FFFFFF);
        trackPaint.setStrokeWidth(2 * density);
        thumbPaint.setColor(Color.WHITE);
        thumbPaint.setStrokeWidth(3 * density);
    }

    public void addOnSeekListener(FrameRangeListener listener) {
        listeners.add(listener);
    }

    /** The size of one frame, as a percentage; 0 lets the position move freely. */
    public void setFrameStep(double step) {
        this.step = step;
    }

    public double getValue() {
        return value;
    }

    /** Shows the playback position without telling the listeners. */
    public void setValue(double value) {
        this.value = Math.max(0, Math.min(100, value));
        invalidate();
    }

    private double valueAt(float x) {
        double v = getWidth() <= 0 ? 0 : x / getWidth() * 100.0;
        v = Math.max(0, Math.min(100, v));
        return step > 0 ? Math.round(v / step) * step : v;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(0, y, getWidth(), y, trackPaint);
        float x = (float) (value / 100.0 * getWidth());
        canvas.drawLine(x, 0, x, getHeight(), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                for (FrameRangeListener l : listeners) l.onSeekStart(this, 0, value);
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) moveTo(event.getX());
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                for (FrameRangeListener l : listeners) l.onSeekEnd(this, 0, value);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveTo(float x) {
        double v = valueAt(x);
        if (v == value) return;
        boolean stepped = step > 0;
        value = v;
        invalidate();
        for (FrameRangeListener l : listeners) {
            l.onSeekUpdate(this, 0, value);
            if (stepped) l.onSeekStep(this, 0, value);
        }
    }
}
