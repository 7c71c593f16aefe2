package layout.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose content can be zoomed with two fingers: the children are drawn scaled
 * about the pinch focus and moved with it. Children keep their own coordinates; a child that takes
 * touches maps them into content coordinates with {@link #mapToContent}.
 */
public class ZoomableRelativeLayout extends RelativeLayout {
    public static final float MIN_SCALE = 1f;
    public static final float MAX_SCALE = 4f;

    private final Matrix contentMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float translateX;
    private float translateY;
    private float lastFocusX;
    private float lastFocusY;
    private boolean pinching;

    public ZoomableRelativeLayout(Context context) {
        this(context, null);
    }

    public ZoomableRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public boolean isZoomed() {
        return scale > MIN_SCALE || translateX != 0f || translateY != 0f;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Maps (x, y), in this view's coordinates, to the point of the unzoomed content under it.
     * With clamp the result is kept inside the content bounds.
     */
    public PointF mapToContent(float x, float y, boolean clamp) {
        float[] point = {x, y};
        inverseMatrix.mapPoints(point);
        if (clamp) {
            point[0] = Math.max(0f, Math.min(point[0], getWidth()));
            point[1] = Math.max(0f, Math.min(point[1], getHeight()));
        }
        return new PointF(point[0], point[1]);
    }

    /**
     * Back to the unzoomed content.
     */
    public void resetZoom() {
        scale = MIN_SCALE;
        translateX = 0f;
        translateY = 0f;
        updateMatrix();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A second finger starts a pinch, which this layout takes from its children.
        if (ev.getPointerCount() > 1) {
            scaleDetector.onTouchEvent(ev);
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pinching = false;
        }
        return super.onTouchEvent(event) || pinching || event.getPointerCount() > 1
                || action == MotionEvent.ACTION_DOWN;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.concat(contentMatrix);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clampTranslation();
        updateMatrix();
    }

    private void clampTranslation() {
        // Zoomed content always covers the view: it moves at most by the part that sticks out.
        float minX = getWidth() - getWidth() * scale;
        float minY = getHeight() - getHeight() * scale;
        translateX = Math.max(minX, Math.min(0f, translateX));
        translateY = Math.max(minY, Math.min(0f, translateY));
    }

    private void updateMatrix() {
        contentMatrix.reset();
        contentMatrix.postScale(scale, scale);
        contentMatrix.postTranslate(translateX, translateY);
        contentMatrix.invert(inverseMatrix);
        invalidate();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            pinching = true;
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float newScale = Math.max(MIN_SCALE, Math.min(scale * detector.getScaleFactor(), MAX_SCALE));
            float factor = newScale / scale;
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            // Scale about the focus, then follow the focus as the fingers move.
            translateX = focusX - (focusX - translateX) * factor + (focusX - lastFocusX);
            translateY = focusY - (focusY - translateY) * factor + (focusY - lastFocusY);
            scale = newScale;
            lastFocusX = focusX;
            lastFocusY = focusY;
            clampTranslation();
            updateMatrix();
            return true;
        }
    }
}
