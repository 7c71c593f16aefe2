/*
 * Draws a translucent dark mask over the whole view that leaves a circular hole of radius scale *
 * ringWidth at the center, then fills that hole with color at alpha, so the circle shows the
 * eraser size. onSizeChanged stores the width in size, and onDraw takes all geometry from it,
 * using that width for the height too.
 */
package layout.maker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elrirel.R;

import app.util2.AppUtils;

/**
 * show the size of eraser
 */
public class ShowEraserSizeView extends View {
    public float ringWidth = 3;// 圆环宽度
    public int color = Color.WHITE;
    public int alpha = 255;//透明
    public int scale = 2;// 缩放比
    public int size;

    public ShowEraserSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // scale is replaced by the pixel value returned for 2 dp, so the circle radius scale *
        // ringWidth is in pixels; for example, a result of 4 px gives a radius of 12 px.
        scale = AppUtils.dpToPxWithContext(scale, getContext());
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint p = new Paint();
        p.setColor(getResources().getColor(R.color.trans_black_25));
        p.setStyle(Paint.Style.STROKE);
        // A stroke of this width, centred half a stroke inside the edges, covers from each edge
        // inward and leaves an uncovered center square of side 2 * scale * ringWidth.
        float wid = size / 2f - scale * ringWidth;
        p.setStrokeWidth(wid);
        wid = wid / 2;
        canvas.drawRoundRect(new RectF(wid, wid, size - wid, size - wid), 0, 0, p);

        // A ring of width (√2 − 1)·r drawn at radius r + w/2 spans r to √2·r, reaching the corners
        // of the center square; the layer clips it to that square, so only the corners outside the
        // circle are darkened.
        float w = (float) ((Math.sqrt(2) - 1) * scale * ringWidth);
        p.setStrokeWidth(w);
        p.setColor(getResources().getColor(R.color.trans_black_50));
        int saveCount = canvas.saveLayer(new RectF(size / 2f - scale * ringWidth, size / 2f - scale * ringWidth, size / 2f + scale * ringWidth, size / 2f + scale * ringWidth), p,
                android.graphics.Canvas.MATRIX_SAVE_FLAG |
                        android.graphics.Canvas.CLIP_SAVE_FLAG |
                        android.graphics.Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                        android.graphics.Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                        android.graphics.Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        canvas.drawOval(new RectF(size / 2f - (w / 2 + scale * ringWidth), size / 2f - (w / 2 + scale * ringWidth), size / 2f + (w / 2 + scale * ringWidth), size / 2f + (w / 2 + scale * ringWidth)), p);
        canvas.restoreToCount(saveCount);

        p.setColor(color);
        p.setAlpha(alpha);
        p.setStyle(Paint.Style.FILL);
        canvas.drawOval(new RectF(size / 2f - scale * ringWidth, size / 2f - scale * ringWidth, size / 2f + scale * ringWidth, size / 2f + scale * ringWidth), p);


        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        size = w;
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
