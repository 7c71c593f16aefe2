/*
 * Draws a round swatch filled with a vertical linear gradient, eight rainbow stops by default,
 * sized to the shorter side of the view, with a ring added while the view is selected.
 * onSizeChanged sets the radius that drawButton uses both for the gradient span and for the
 * circles.
 */
package layout.ae.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.elrirel.R;

import app.util2.AppUtils;

public class MyGradientButton extends View {

    public int[] colors = new int[]{0xFFFF0000, 0xFFF4A460, 0xFFFFFF00, 0xFF66CD00, 0xFF87CEFA, 0xFF0000FF, 0xFF912CEE, 0xFFFF0000};
    /**
     * Stop offsets paired by index with colors, so both arrays must have the same length.
     */
    public float[] colorPositions = new float[]{0f, 0.1f, 0.25f, 0.4f, 0.55f, 0.7f, 0.85f, 1.0f};
    public int width, height;
    public float radius;

    /**
     * Spaces the stops evenly from 0 to 1 with a step of 1 / (n - 1), e.g. 5 colours give 0, 0.25,
     * 0.5, 0.75 and 1.
     */
    public void resetColorPositions() {
        colorPositions = new float[colors.length];
        for (int i = 0; i < colors.length; i++) {
            colorPositions[i] = (float) 1 / (colors.length - 1) * i;
        }
        invalidate();
    }

    public MyGradientButton(Context context) {
        super(context);
        invalidate();
    }

    public MyGradientButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        invalidate();
    }

    public final void drawButton(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The gradient spans exactly the circle's vertical extent, top to bottom; MIRROR only
        // matters outside that span.
        paint.setShader(new LinearGradient(0, height / 2f - radius, 0, height / 2f + radius, colors, colorPositions, Shader.TileMode.MIRROR));

        // The fill is inset by 2 dp; the selection ring sits at the radius minus 1 dp with a 1.5
        // dp stroke.
        canvas.drawCircle(width / 2f, height / 2f, radius - AppUtils.dpToPxWithContext(2, getContext()), paint);

        if (isSelected()) {
            Paint strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setColor(getContext().getResources().getColor(R.color.colorPrimarySelected));
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(AppUtils.dpToPx(1.5f, getContext()));
            canvas.drawCircle(width / 2f, height / 2f, radius - AppUtils.dpToPxWithContext(1, getContext()), strokePaint);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawButton(canvas);
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        // Radius is half the shorter side, e.g. a 100 x 60 view gives 30.
        if (w > h) {
            radius = (float) h / 2;
        } else {
            radius = (float) w / 2;
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setColor(int color) {
        // Two equal stops give a solid fill, and the positions are reset to 0 and 1 so the two
        // arrays match in length.
        colors = new int[]{color, color};
        resetColorPositions();
    }

    /**
     * Neither redraws nor changes colorPositions; LinearGradient needs both arrays the same length
     * when the next draw builds the shader, so pair this with setmColorPosition or
     * resetColorPositions.
     */
    public void setColorArray(int[] colors) {
        this.colors = colors;
    }

    public void setmColorPosition(float[] colorPosition) {
        this.colorPositions = colorPosition;
    }
}
