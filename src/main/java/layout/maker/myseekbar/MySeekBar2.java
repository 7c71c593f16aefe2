/*
 * Draws a thin horizontal slider, white when enabled and gray when disabled, with a round thumb
 * and an optional marker image at the track's midpoint. Progress starts at 0.5. onSizeChanged lays
 * out the track and places the thumb from progress, and a drag is only accepted if it starts on
 * the thumb. setProgress clamps values into 0..1 and can replay a full start, change and stop
 * sequence to MySeekBar2Listener, so a change made in code reaches the listener the same way a
 * drag does.
 */
package layout.maker.myseekbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elrirel.R;

import app.util2.AppUtils;

public class MySeekBar2 extends View
{
    public int barWidth;
    public int barLeft;
    public int barHeight = 1;
    public int barTop;
    public float progress = 0.5f;//进度
    public int thumbRadius = 15;
    /**
     * Side in pixels of the square the center image is scaled into; only the constructor converts
     * it from dp, and setCenterThumbRadius takes pixels.
     */
    public int centerThumbRadius = 10;
    //滑块圆点的x坐标
    public int thumbX = 15;
    //滑块轨道的颜色
    public int trackColor = Color.WHITE;
    public MySeekBar2Listener listener;
    //有中间默认值
    public boolean hasCenter = true;

    /**
     * Decoded on the first draw with hasCenter set, then reused.
     */
    public Bitmap centerBitmap;
    public Paint paint = new Paint();

    public MySeekBar2(Context context, AttributeSet attrs){
        super(context, attrs);
        thumbRadius = AppUtils.dpToPxWithContext(thumbRadius, getContext());
        centerThumbRadius = AppUtils.dpToPxWithContext(centerThumbRadius, getContext());
        barHeight = AppUtils.dpToPxWithContext(barHeight, getContext());
    }

    private RectF getThumbRect() {
        return new RectF(thumbX - thumbRadius / 3, barTop - thumbRadius / 5,
                thumbX + thumbRadius / 3, barTop + barHeight + thumbRadius / 5);
    }
    public final boolean isThumbAt(float x) {
        // The hit zone is thumbRadius either side of the thumb centre, twice the drawn radius;
        // both bounds are strict, and y is not checked.
        return (x < thumbX + thumbRadius) && x > (thumbX - thumbRadius);
    }
    public final void drawTrack(Canvas canvas) {
        Paint mPaint = new Paint();
        mPaint.setColor(trackColor);
        RectF leftTrackRect = new RectF(barLeft, barTop, barLeft+barWidth, barTop + barHeight);
        canvas.drawRoundRect(leftTrackRect, barHeight / 2, barHeight / 2, mPaint);

        if (hasCenter){
            // The marker sits at the middle of the track whatever the progress.
            int x = (int) (barLeft + barWidth * 0.5f);
            if (centerBitmap == null) {
                centerBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.seekbar_center_bt);
            }
            if (centerBitmap!=null){
                // A null source rect scales the whole bitmap into the destination square, which is
                // centred on the track line.
                canvas.drawBitmap(centerBitmap, null, new RectF(x- centerThumbRadius / 2, barTop+ barHeight/2 - centerThumbRadius / 2,
                        x +centerThumbRadius / 2, barTop+barHeight/2 + centerThumbRadius / 2), null);
            }
        }
    }
    public final void drawThumb(Canvas canvas) {
        // The thumb uses the track color, so it turns gray too when the view is disabled.
        paint.setColor(trackColor);
        paint.setAntiAlias(true);
        canvas.drawCircle(thumbX, barTop + barHeight / 2, thumbRadius / 2, paint);
    }
    public int getBarHeight() {
        return barHeight;
    }
    public MySeekBar2Listener getListener() {
        return listener;
    }
    public float getProsess() {
        return progress;
    }
    public int getThumbRadius() {
        return thumbRadius;
    }

    /**
     * Cleared by setEnabled(false) and checked only on touch down, which is enough because
     * refusing down keeps the rest of the gesture from arriving.
     */
    public boolean touchEnabled = true;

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
        thumbX = (int) (thumbRadius + barWidth * progress);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!touchEnabled) {
                    return false;
                }

                // Returning false on down gives up the gesture, so a touch that misses the thumb
                // cannot drag it.
                if (!isThumbAt(event.getX())) {
                    return false;
                }


                thumbX = (int) event.getX();
                if (thumbX <= thumbRadius){
                    thumbX = thumbRadius;
                }
                if (thumbX >= thumbRadius + barWidth){
                    thumbX = thumbRadius + barWidth;
                }


                if (listener!=null){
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



                if (listener!=null){
                    // Local variable only; the progress field is left unchanged while moving.
                    float progress =(float) (thumbX - barLeft) / barWidth;
                    listener.onProgressChanged(progress);
                }

                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (listener!=null){
                    // progress is written only when a listener is set; with none, the dragged
                    // position lives only in thumbX, and onSizeChanged would replace it using the
                    // old progress.
                    progress =(float) (thumbX - barLeft) / barWidth;
                    // A last change is reported before stop, so listeners that only watch changes
                    // still see the release position.
                    listener.onProgressChanged(progress);
                    listener.onStopTracking(progress);
                }
                break;
        }
        invalidate();
        return true;
    }
    public void setBarHeight(int height) {
        barHeight = AppUtils.dpToPxWithContext(height, getContext());
    }

    public void setCenterThumbRadius(int centerThumbRadius){
        if (this.centerThumbRadius!=centerThumbRadius){
            this.centerThumbRadius = centerThumbRadius;
            invalidate();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        touchEnabled = enabled;

        if (enabled) {
            trackColor = Color.WHITE;
        } else {
            trackColor = Color.GRAY;
        }
        invalidate();
        super.setEnabled(enabled);
    }

    public void setHasCenter(boolean hasCenter){
        this.hasCenter = hasCenter;
        if (hasCenter){
            // Only progress is reset; thumbX keeps its old value until the next onSizeChanged or
            // setProgress, and no listener is told.
            progress = 0.5f;
        }else{
            progress = 0.0f;
        }
        invalidate();
    }

    public void setHeight(int height) {
        thumbRadius = barHeight = height / 2;
    }
    public void setListener(MySeekBar2Listener listener) {
        this.listener = listener;
    }
    public void setProgress(float progress, boolean change) {
        // The equality test uses the unclamped argument, so 1.5 after a stored 1.0 still passes,
        // is clamped back to 1.0, and redraws and notifies again.
        if (this.progress!=progress){
            if (progress>1.0f){
                progress = 1.0f;
            }
            if (progress<0){
                progress = 0;
            }
            this.progress = progress;
            thumbX = (int) (barLeft + barWidth * progress);
            invalidate();
            // barWidth is 0 before layout and the line below would then divide by zero. The
            // reported value is recomputed from the integer thumbX: barLeft 45, barWidth 210 and
            // progress 0.333 give thumbX 114 and a report of 69 / 210 ≈ 0.329.
            if (change && listener!=null && barWidth != 0){
                progress =(float) (thumbX - barLeft) / barWidth;
                listener.onStartTracking();
                listener.onProgressChanged(progress);
                listener.onStopTracking(progress);
            }
        }
    }
    public void setThumbRadius(int thumbRadius) {
        // Redraws with the new circle size, but the track inset and thumbX keep using the old
        // radius until the next size change.
        if (thumbRadius!=this.thumbRadius){
            this.thumbRadius = thumbRadius;
            invalidate();
        }
    }

    public interface MySeekBar2Listener {
        void onStartTracking();
        void onProgressChanged(float progress);
        void onStopTracking(float progress);
    }
}
