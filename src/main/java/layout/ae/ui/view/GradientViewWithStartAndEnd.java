/*
 * Lets the user drag two circular handles over a rectangle filled with a linear gradient whose
 * start and end follow the handles. onSizeChanged turns the stored normalized positions, or
 * defaults, into pixel points, so it must run before onDraw, which paints the gradient rectangle
 * and then both handle bitmaps. onTouchEvent picks a handle with hitTest on ACTION_DOWN and moves
 * it by each ACTION_MOVE delta through moveThumb, which keeps the centre inside a rectangle inset
 * by half a handle. getNormalizeStart and getNormalizeEnd turn pixels back into 0..1 fractions of
 * that inset rectangle and keep them for the next resize.
 */
package layout.ae.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.elrirel.R;

import app.util2.AppUtils;

public class GradientViewWithStartAndEnd extends View {

    /**
     * Gradient colours, two by default; paired by index with colorPositions, and when that is null
     * LinearGradient spaces the colours evenly.
     */
    public int[] colors = new int[]{Color.WHITE, Color.BLACK};
    public float[] colorPositions;

    /**
     * Handle centres in view pixels; both stay null until onSizeChanged first runs, so drawing and
     * hit testing depend on a layout pass having happened.
     */
    public PointF startPoint;
    public PointF endPoint;

    /**
     * Touch coordinates from the previous event, so each ACTION_MOVE passes only the movement
     * since the last event.
     */
    public float lastX;
    public float lastY;
    /**
     * Handle positions as 0..1 fractions of the inset area; onSizeChanged uses them to place the
     * handles, so they survive resizes while the pixel points do not.
     */
    public PointF normalizeStart;
    public PointF normalizeEnd;

    public Bitmap startBitmap;
    public Bitmap endBitmap;

    /**
     * 1 for the start handle, 2 for the end handle, -1 for none, as returned by hitTest.
     */
    public int activeThumb = -1;
    /**
     * Side of each square handle in pixels: 20 dp scaled by the display density, e.g. 40 px at
     * density 2.
     */
    public int thumbSize;
    public int viewWidth;
    public int viewHeight;

    public GradientViewWithStartAndEnd(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        startBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle_red);
        endBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle_white);
        thumbSize = (int) (20 * AppUtils.getDensity());
    }

    public GradientViewWithStartAndEnd(Context context) {
        this(context, null);
    }

    /**
     * Positions whose length differs from colors make LinearGradient throw when the next draw
     * builds the shader; null positions spread the colours evenly.
     */
    public void setColors(int[] colors, float[] colorPositions) {
        this.colors = colors;
        this.colorPositions = colorPositions;
        invalidate();
    }

    public void drawTrack(Canvas canvas) {
        Paint paint = new Paint();
        // The gradient runs along the line between the two handle centres; CLAMP extends the end
        // colours beyond them to fill the rest of the rectangle.
        paint.setShader(new LinearGradient(startPoint.x, startPoint.y, endPoint.x, endPoint.y, colors, colorPositions == null ? null : colorPositions, Shader.TileMode.CLAMP));
        // Inset by half a handle on every side, the same area moveThumb keeps the handle centres
        // in, so a centre never leaves the painted region.
        RectF rectF = new RectF(thumbSize / 2f, thumbSize / 2f, viewWidth - thumbSize / 2f, viewHeight - thumbSize / 2f);
        canvas.drawRect(rectF, paint);
    }

    public void drawThumbs(Canvas canvas) {
        RectF thumbRect = new RectF();

        // Each bitmap is scaled into a thumbSize square centred on its point; hitTest checks the
        // same squares.
        thumbRect.left = startPoint.x - (thumbSize / 2f);
        thumbRect.top = startPoint.y - (thumbSize / 2f);
        thumbRect.right = startPoint.x + (thumbSize / 2f);
        thumbRect.bottom = startPoint.y + (thumbSize / 2f);
        canvas.drawBitmap(startBitmap, null, thumbRect, null);

        thumbRect.left = endPoint.x - (thumbSize / 2f);
        thumbRect.top = endPoint.y - (thumbSize / 2f);
        thumbRect.right = endPoint.x + (thumbSize / 2f);
        thumbRect.bottom = endPoint.y + (thumbSize / 2f);
        canvas.drawBitmap(endBitmap, null, thumbRect, null);
    }

    /**
     * Returns 2 for the end handle, 1 for the start handle and -1 when the touch is on neither,
     * using the squares the handles are drawn in.
     */
    public final int hitTest(MotionEvent event) {
        RectF startRect = new RectF();
        startRect.left = startPoint.x - (float) thumbSize / 2;
        startRect.top = startPoint.y - (float) thumbSize / 2;
        startRect.right = startPoint.x + (float) thumbSize / 2;
        startRect.bottom = startPoint.y + (float) thumbSize / 2;

        RectF endRect = new RectF();
        endRect.left = endPoint.x - (float) thumbSize / 2;
        endRect.top = endPoint.y - (float) thumbSize / 2;
        endRect.right = endPoint.x + (float) thumbSize / 2;
        endRect.bottom = endPoint.y + (float) thumbSize / 2;
        // the end thumb is checked first so it wins where both overlap
        if (endRect.contains(event.getX(), event.getY())) {
            return 2;
        }
        else if (startRect.contains(event.getX(), event.getY())) {
            return 1;
        }
        return -1;
    }

    /**
     * Clamps each component of the delta so the chosen centre stays within [thumbSize/2, size -
     * thumbSize/2]; e.g. thumbSize 40, start x 30 and dx -50 would give -20, so dx becomes 20 - 30
     * = -10 and x ends at 20. Any other activeThumb value, such as -1, moves nothing.
     */
    public void moveThumb(int activeThumb, float dx, float dy) {
        if (activeThumb == 1) {
            if (startPoint.x + dx < ((float) thumbSize / 2)) {
                dx = ((float) thumbSize / 2) - startPoint.x;
            } else if (startPoint.x + dx > (viewWidth - ((float) thumbSize / 2))) {
                dx = (viewWidth - ((float) thumbSize / 2)) - startPoint.x;
            }
            if (startPoint.y + dy < ((float) thumbSize / 2)) {
                dy = ((float) thumbSize / 2) - startPoint.y;
            } else if (startPoint.y + dy > (viewHeight - ((float) thumbSize / 2))) {
                dy = (viewHeight - ((float) thumbSize / 2)) - startPoint.y;
            }
            startPoint.offset(dx, dy);
        } else if (activeThumb == 2) {
            if (endPoint.x + dx < ((float) thumbSize / 2)) {
                dx = ((float) thumbSize / 2) - endPoint.x;
            } else if (endPoint.x + dx > (viewWidth - ((float) thumbSize / 2))) {
                dx = (viewWidth - ((float) thumbSize / 2)) - endPoint.x;
            }
            if (endPoint.y + dy < ((float) thumbSize / 2)) {
                dy = ((float) thumbSize / 2) - endPoint.y;
            } else if (endPoint.y + dy > (viewHeight - ((float) thumbSize / 2))) {
                dy = (viewHeight - ((float) thumbSize / 2)) - endPoint.y;
            }
            endPoint.offset(dx, dy);
        }
    }

    public int[] getColorArray() {
        return colors;
    }

    /**
     * Gives the end centre as a fraction of the inset area, e.g. thumbSize 40, width 440 and x 220
     * give (220 - 20) / 400 = 0.5, and stores it in normalizeEnd so the next onSizeChanged puts
     * the handle at the same relative spot.
     */
    public PointF getNormalizeEnd() {
        float normalW = (endPoint.x - thumbSize / 2) / (viewWidth - thumbSize);
        float normalH = (endPoint.y - thumbSize / 2) / (viewHeight - thumbSize);
        normalizeEnd = new PointF(normalW, normalH);
        return normalizeEnd;
    }

    /**
     * Same as getNormalizeEnd for the start handle; since onSizeChanged rebuilds startPoint from
     * normalizeStart, drags made since the last call to this method are not kept across a resize.
     */
    public PointF getNormalizeStart() {
        float normalW = (startPoint.x - thumbSize / 2) / (viewWidth - thumbSize);
        float normalH = (startPoint.y - thumbSize / 2) / (viewHeight - thumbSize);
        normalizeStart = new PointF(normalW, normalH);
        return normalizeStart;
    }

    public float[] getmColorPosition() {
        return colorPositions;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The track is painted first so the handles appear on top of the gradient.
        drawTrack(canvas);
        drawThumbs(canvas);
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;

        if (normalizeStart != null) {
            // Maps the fraction back onto the inset area, e.g. (0.5, 1) in a 440 x 240 view with
            // thumbSize 40 gives (0.5 * 400 + 20, 1 * 200 + 20) = (220, 220).
            startPoint = new PointF(normalizeStart.x * (viewWidth - thumbSize) + (thumbSize / 2), normalizeStart.y * (viewHeight - thumbSize) + thumbSize / 2);
        } else {
            // Without a stored position the start handle sits at the top-left inset corner and the
            // end handle at the bottom-left one.
            startPoint = new PointF((float) thumbSize / 2, (float) thumbSize / 2);
        }

        if (normalizeEnd != null) {
            endPoint = new PointF(normalizeEnd.x * (viewWidth - thumbSize) + thumbSize / 2, normalizeEnd.y * (viewHeight - thumbSize) + thumbSize / 2);
        } else {
            endPoint = new PointF((float) thumbSize / 2, viewHeight - (float) thumbSize / 2);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                float dx = x - lastX;
                float dy = y - lastY;
                // Move the active thumb
                moveThumb(activeThumb, dx, dy);
                lastX = x;
                lastY = y;
                break;
            }

            // Returning false when no handle is hit declines the gesture, so the view gets no
            // later events for it; otherwise the touch point becomes the base for the first move
            // delta.
            case MotionEvent.ACTION_DOWN: {
                activeThumb = hitTest(event);
                if (activeThumb != -1) {
                    lastX = x;
                    lastY = y;
                } else {
                    return false;
                }
                break;
            }
        }
        // Force a redraw to show new state
        invalidate();
        // Every other action, ACTION_UP included, is consumed and only redraws; activeThumb keeps
        // its value until the next ACTION_DOWN replaces it.
        return true;
    }

    /**
     * Only stores the fraction; the handle moves when onSizeChanged next runs, so set it before
     * layout for it to apply to the first draw.
     */
    public void setNormalizeEnd(PointF normalizeEnd) {
        this.normalizeEnd = normalizeEnd;
    }

    public void setNormalizeStart(PointF normalizeStart) {
        this.normalizeStart = normalizeStart;
    }
}
