/*
 * Draws a horizontal slider whose track is split at the thumb into a left color and a right color,
 * with a round thumb on top. The constructor converts the default thumb radius and bar height from
 * dp to pixels. onSizeChanged fits the track between thumbRadius insets and places the thumb from
 * the stored progress. onTouchEvent drags the thumb and reports through MySeekBarListener: start
 * on touch down, fractions while moving, and the final fraction on release or cancel.
 */
package layout.maker.myseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elrirel.R;

import app.util2.AppUtils;

public class MySeekBar extends View
{
    /**
     * Static and written only by the constructor, so every instance shares it; nothing in this
     * class reads it.
     */
    public static int touchState;
    public int barWidth;
    public int barLeft;
    /**
     * Starts as 4 and 15 dp values, which the constructor converts to pixels; later setters take
     * pixels directly, except setBarHeight.
     */
    public int barHeight = 4;
    public int barTop;
    public float progress;
    public int thumbRadius = 15;
    public int thumbX = 15;
    public Paint paint = new Paint();
    public int leftColor;
    public int rightColor;
    public MySeekBarListener listener;

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        thumbRadius = AppUtils.dpToPxWithContext(thumbRadius, getContext());
        barHeight = AppUtils.dpToPxWithContext(barHeight, getContext());

        this.leftColor = getResources().getColor(R.color.yancy_bluea200);
        this.rightColor = getResources().getColor(R.color.yancy_orange100);

        touchState = 0;
        invalidate();
    }

    private RectF getThumbRect() {
        return new RectF(thumbX - thumbRadius / 3, barTop - thumbRadius / 5,
                thumbX + thumbRadius / 3, barTop + barHeight + thumbRadius / 5);
    }

    public final void drawTrack(Canvas canvas) {
        Paint mPaint = new Paint();
        mPaint.setColor(leftColor);
        // The left segment ends and the right one starts at thumbX, so the color boundary follows
        // the thumb; at either end one segment has zero width.
        RectF leftTrackRect = new RectF(barLeft, barTop, thumbX, barTop + barHeight);
        canvas.drawRoundRect(leftTrackRect, barHeight / 2, barHeight / 2, mPaint);

        mPaint.setColor(rightColor);
        RectF rightTrackRect = new RectF(thumbX, barTop, barLeft + barWidth, barTop + barHeight);
        canvas.drawRoundRect(rightTrackRect, barHeight / 2, barHeight / 2, mPaint);
    }

    public final void drawThumb(Canvas canvas) {
        paint.setColor(getResources().getColor(R.color.subscribe_item_selected_bg));
        paint.setAntiAlias(true);
        // The drawn radius is half of thumbRadius, while the track is inset by the full
        // thumbRadius on each side.
        canvas.drawCircle(thumbX, barTop + barHeight / 2, thumbRadius / 2, paint);
    }

    public int getBarHeight() {
        return barHeight;
    }

    public int getLeftColor() {
        return leftColor;
    }

    public MySeekBarListener getListener() {
        return listener;
    }

    public float getProgress() {
        return progress;
    }

    public int getRightColor() {
        return rightColor;
    }

    public int getThumbRadius() {
        return thumbRadius;
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawTrack(canvas);
        drawThumb(canvas);
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        barWidth = w - (thumbRadius * 2);
        barLeft = thumbRadius;
        barTop = (h / 2) - (barHeight / 2);

        // Uses the stored progress so the thumb keeps its relative place across resizes. Example:
        // progress 0.25, thumbRadius 45 and w 300 give barWidth 210 and thumbX (int)(45 + 52.5) =
        // 97.
        thumbX = (int) (thumbRadius + barWidth * progress);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Down snaps the thumb to the touch point, clamped to the track, and starts
                // tracking without reporting a fraction.
                thumbX = (int) event.getX();
                if (thumbX <= thumbRadius){
                    thumbX = thumbRadius;
                }
                if (thumbX >= thumbRadius + barWidth){
                    thumbX = thumbRadius + barWidth;
                }
                if (listener != null){
                    listener.onStartTracking();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                thumbX = (int) event.getX();
                if (thumbX <= thumbRadius){
                    thumbX = thumbRadius;
                }
                if (thumbX >= thumbRadius + barWidth){
                    thumbX = thumbRadius + barWidth;
                }
                if (listener != null){
                    // Move events report progress but do not store it; only the up or cancel event
                    // updates the progress field.
                    listener.onProgressChanged((float)(thumbX - barLeft) / barWidth);
                }
                break;
            // A cancelled gesture ends tracking the same way as an up event.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // progress is stored whether or not a listener is set, so a later resize keeps
                // the thumb where it was left.
                progress = (float)(thumbX - barLeft) / barWidth;
                if (listener != null){
                    listener.onStopTracking(progress);
                }
                break;
        }
        invalidate();
        // Returning true for down as well keeps the gesture's move and up events coming here.
        return true;
    }
    public void setBarHeight(int height) {
        // Unlike setHeight and setThumbRadius, this converts its argument from dp; barTop is only
        // recomputed at the next size change.
        barHeight = AppUtils.dpToPxWithContext(height, getContext());
    }

    public void setHeight(int height) {
        // Integer halving: a height of 9 gives 4 for both the thumb radius and the bar height.
        thumbRadius = barHeight = height / 2;
    }

    public void setLeftColor(int leftColor) {
        // Colors take effect at the next redraw; this setter does not invalidate.
        this.leftColor = leftColor;
    }

    public void setListener(MySeekBarListener listener) {
        this.listener = listener;
    }

    public void setProgress(float progress) {
        this.progress = progress;

        // Before layout, barLeft and barWidth are 0, so thumbX becomes 0, but onSizeChanged later
        // recomputes it from the stored progress; no range check is applied.
        thumbX = (int) (barLeft + barWidth * progress);
        invalidate();
    }

    public void setRightColor(int rightColor) {
        this.rightColor = rightColor;
    }

    public void setThumbRadius(int thumbRadius) {
        this.thumbRadius = thumbRadius;
    }

    /**
     * Fractions are 0 at the left track end and 1 at the right, computed from the clamped integer
     * thumb position.
     */
    public interface MySeekBarListener {
        void onStartTracking();
        void onProgressChanged(float progress);
        void onStopTracking(float progress);
    }
}
