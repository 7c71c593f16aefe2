package app.resource;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.widget.CompoundButton;

/**
 * A checkable tile of the ribbon panel's border choice: above its label it draws a small ribbon
 * strip, framed by a border when the tile stands for "border" and open when it stands for "no
 * border".
 */
public class RibbonToggleButton extends CompoundButton {
    public final boolean border;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path ribbon = new Path();
    private final RectF frame = new RectF();

    public RibbonToggleButton(Context context, boolean border, int label) {
        super(context);
        this.border = border;
        setText(label);
        setTextSize(13);
        setTextColor(0xffffffff);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        int pad = dp(8);
        setPadding(pad, pad, pad, pad);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textTop = getHeight() - getPaddingBottom() - getLineHeight();
        float size = Math.min(getWidth() - dp(16), textTop - dp(12));
        if (size <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = dp(6) + size / 2f;
        frame.set(cx - size / 2f, cy - size / 3f, cx + size / 2f, cy + size / 3f);
        int color = isChecked() ? 0xffffffff : 0xffb8b9c2;
        strokePaint.setColor(color);
        if (border) {
            strokePaint.setStrokeWidth(dp(1));
            canvas.drawRect(frame, strokePaint);
        }
        // The strip waves once across the tile; inside a border it stays within the frame.
        float inset = border ? dp(4) : 0;
        float left = frame.left + inset;
        float right = frame.right - inset;
        float amplitude = frame.height() / 2f - inset;
        ribbon.reset();
        ribbon.moveTo(left, cy);
        ribbon.cubicTo(left + (right - left) / 3f, cy - amplitude,
                left + (right - left) * 2f / 3f, cy + amplitude, right, cy);
        strokePaint.setStrokeWidth(dp(4));
        canvas.drawPath(ribbon, strokePaint);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
