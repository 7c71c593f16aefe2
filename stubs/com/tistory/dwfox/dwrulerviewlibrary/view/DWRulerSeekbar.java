// Stand-in for DWRulerView's DWRulerSeekbar (com.tistory.dwfox.dwrulerviewlibrary): the library is
// served only by JitPack, not Maven Central. A ruler of integer positions min..max with a marker at
// the current value; dragging moves the value. g sets the range, f the drag listener (c_2: c on
// touch, b on each new value, a on release), setOnRulerListener the tick labels: the obfuscated
// names the caller uses.
package com.tistory.dwfox.dwrulerviewlibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DWRulerSeekbar extends View {
    public interface c_2 {
        void a();

        void b(int value);

        void c();
    }

    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int min;
    private int max = 10;
    private int value;
    private LineRulerView.a_2 labels;
    private c_2 listener;

    public DWRulerSeekbar(Context context) {
        this(context, null);
    }

    public DWRulerSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        tickPaint.setColor(Color.LTGRAY);
        tickPaint.setStrokeWidth(density);
        markerPaint.setColor(Color.WHITE);
        markerPaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.LTGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10 * density);
    }

    /** Sets the range of positions. */
    public void g(int min, int max) {
        this.min = min;
        this.max = Math.max(min, max);
        setValue(value);
    }

    public void setValue(int value) {
        this.value = Math.max(min, Math.min(max, value));
        invalidate();
    }

    public void setOnRulerListener(LineRulerView.a_2 labels) {
        this.labels = labels;
        invalidate();
    }

    /** Sets the drag listener. */
    public void f(c_2 listener) {
        this.listener = listener;
    }

    private float xOf(int position) {
        float left = getPaddingLeft() + textPaint.getTextSize();
        float width = getWidth() - getPaddingRight() - textPaint.getTextSize() - left;
        return max == min ? left : left + width * (position - min) / (max - min);
    }

    private int positionAt(float x) {
        float left = xOf(min);
        float right = xOf(max);
        if (right <= left) return min;
        return Math.round(min + (x - left) / (right - left) * (max - min));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        for (int p = min; p <= max; p++) {
            float x = xOf(p);
            boolean major = (p - min) % 5 == 0;
            canvas.drawLine(x, h * 0.2f, x, h * (major ? 0.55f : 0.4f), tickPaint);
            if (major && labels != null) {
                String label = labels.a(p);
                if (label != null) canvas.drawText(label, x, h * 0.85f, textPaint);
            }
        }
        float vx = xOf(value);
        canvas.drawLine(vx, 0, vx, h * 0.65f, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.c();
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) listener.a();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveTo(float x) {
        int p = Math.max(min, Math.min(max, positionAt(x)));
        if (p != value) {
            setValue(p);
            if (listener != null) listener.b(p);
        }
    }
}
