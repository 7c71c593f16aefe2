/*
 * Draws a vertical slider: a narrow track centred horizontally, colored topColor above the thumb
 * and bottomColor below it, with a round thumb. Progress runs from 0 at the top inset to 1 at the
 * bottom inset. onSizeChanged derives the track from the view height and places the thumb from
 * progress, and onTouchEvent drags the thumb along y and reports through
 * MyVerticalSeekBarListener.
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

public class MyVerticalSeekBar extends View
{
    /**
     * Static and set only in the constructor, so all instances share it; nothing in this class
     * reads it.
     */
    public static int touchState;
    public int barHeight;//barheight
    public int barLeft;
    public int barTop;
    public int barWidth = 2;//linesize
    public float progress;
    public int thumbRadius = 15;//thumbradius
    public int thumbY = 15;//current position
    public Paint paint = new Paint();
    public int topColor;
    public int bottomColor;
    public MyVerticalSeekBarListener listener;

    public MyVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = AppUtils.dpToPxWithContext(thumbRadius, getContext());
        barWidth = AppUtils.dpToPxWithContext(barWidth, getContext());
        this.topColor = getResources().getColor(R.color.white);//topcolor
        this.bottomColor = getResources().getColor(R.color.gray);//bottomcolor
        touchState = 0;
        invalidate();
    }
    private RectF getThumbRect() {
        return new RectF(thumbY - thumbRadius / 3, barTop - thumbRadius / 5,
                thumbY + thumbRadius / 3, barTop + barHeight + thumbRadius / 5);
    }
    public final void drawTrack(Canvas canvas) {
        Paint mPaint = new Paint();
        //top
        mPaint.setColor(topColor);
        // The top segment runs from barTop down to the thumb and the bottom one from the thumb to
        // the track end, so the color boundary moves with the thumb.
        RectF leftTrackRect = new RectF(barLeft, barTop, barLeft+barWidth, thumbY);
        canvas.drawRoundRect(leftTrackRect, barWidth / 2, barWidth / 2, mPaint);
        //bottom
        mPaint.setColor(bottomColor);
        RectF rightTrackRect = new RectF(barLeft, thumbY, barLeft + barWidth, barTop + barHeight);
        canvas.drawRoundRect(rightTrackRect, barWidth / 2, barWidth / 2, mPaint);
    }
    public final void drawThumb(Canvas canvas) {
        paint.setColor(getResources().getColor(R.color.subscribe_item_selected_bg));
        paint.setAntiAlias(true);
        // The centre x is the middle of the track, which onSizeChanged places at the middle of the
        // view.
        canvas.drawCircle(barLeft + barWidth/2, thumbY, thumbRadius / 2, paint);
    }
    public int getBarHeight() {
        return barHeight;
    }
    public MyVerticalSeekBarListener getListener() {
        return listener;
    }
    @Override
    public void onDraw(Canvas canvas) {
        drawTrack(canvas);
        drawThumb(canvas);
        super.onDraw(canvas);
    }
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        barHeight = h - (thumbRadius * 2);
        barLeft = (w / 2) - (barWidth / 2);
        barTop = thumbRadius;
        // Example: h 400 and thumbRadius 45 give barHeight 310, and with progress 0.5 thumbY is 45
        // + 155 = 200, the view's vertical centre.
        thumbY = (int) (thumbRadius + barHeight * progress);
        super.onSizeChanged(w, h, oldw, oldh);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Down snaps the thumb to the touch y, clamped between the two insets, then starts
                // tracking.
                thumbY = (int) event.getY();
                if (thumbY <= thumbRadius){
                    thumbY = thumbRadius;
                }
                if (thumbY >= thumbRadius + barHeight){
                    thumbY = thumbRadius + barHeight;
                }


                if (listener!=null){
                    listener.onStartTracking();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                thumbY = (int) event.getY();
                if (thumbY <= thumbRadius){
                    thumbY = thumbRadius;
                }
                if (thumbY >= thumbRadius + barHeight){
                    thumbY = thumbRadius + barHeight;
                }


                if (listener!=null){
                    listener.onProgressChanged((float) (thumbY - barTop) / barHeight);
                }
                break;
            // There is no cancel case, so a cancelled drag sends no stop; progress is stored only
            // here and only when a listener is set.
            case MotionEvent.ACTION_UP:
                if (listener!=null){
                    progress = (float) (thumbY - barTop) / barHeight;
                    listener.onStopTracking(progress);
                }
                break;
        }
        invalidate();
        return true;
    }

    public void setBarHeight(int height) {
        // Converted from dp, but onSizeChanged recomputes barHeight from the view height, so the
        // value lasts only until the next resize.
        barHeight = AppUtils.dpToPxWithContext(height, getContext());
    }

    public void setListener(MyVerticalSeekBarListener listener) {
        this.listener = listener;
    }
    public void setProgress(float progress) {
        this.progress = progress;

        // After layout barTop equals thumbRadius, so this matches the formula in onSizeChanged;
        // the value is not clamped.
        thumbY = (int) (barTop + barHeight * progress);
        invalidate();
    }
    public void setWidth(int width) {
        // Pixels, halved with integer division, and applied to both the thumb radius and the track
        // width; barLeft is not recomputed until the next size change.
        thumbRadius = barWidth = width / 2;
    }

    /**
     * Fractions are (thumbY - barTop) / barHeight, so 0 at the top and 1 at the bottom.
     */
    public interface MyVerticalSeekBarListener {
        void onStartTracking();
        void onProgressChanged(float progress);
        void onStopTracking(float progress);
    }
}
