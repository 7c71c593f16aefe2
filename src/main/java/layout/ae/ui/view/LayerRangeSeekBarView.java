/*
 * Shows the two trim handles of a timeline layer and turns touches on them into listener
 * callbacks. Each RangeThumb keeps a pixel position and a percent value; pixelToPercent and
 * percentToPixel map between them over the view width less the ruler paddings, and onMeasure
 * re-derives pixels from values after each measure. A touch near a handle drags it between
 * pixelRangeMin, pixelRangeMax and the other handle, while a touch between them starts a 500 ms
 * long-press timer after which moveRange shifts both handles together. A touch between them that
 * ends without a long press is passed on as a timeline tap.
 */
package layout.ae.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.elrirel.R;

import java.util.List;

import callbacks.TimelineTouchListener;
import rangeseekbar.RangeThumb;

public class LayerRangeSeekBarView extends View {
    public final Paint trackPaint = new Paint();
    public final Paint highlightPaint = new Paint();

    /**
     * Handles from RangeThumb.createThumbs; onTouchEvent and moveRange treat index 0 as the left
     * handle and index 1 as the right one.
     */
    public List<RangeThumb> thumbs;
    public TimelineTouchListener listener;
    /**
     * Used as the touch slop in findTouchedThumb; thumbSpacing is added to the vertical padding to
     * give the measured height.
     */
    public float thumbWidth;
    public float thumbSpacing;
    public int viewWidth;
    public int frameHeight;
    // -1 none, 0 left thumb, 1 right thumb, 2 the area between the thumbs
    public int pressedThumb = 0;
    // handling long press
    public Handler longPressHandler = new Handler();
    /**
     * Set once the long-press timer has fired; while true, moving the finger slides the whole
     * range.
     */
    public boolean dragging = false;
    /**
     * Last touch point in the middle area; replaced on each ACTION_MOVE so deltas are per event,
     * and used to spot a move of over 10 px that cancels the long press.
     */
    public float touchDownX = 0;
    public float touchDownY = 0;
    /**
     * Offsets of the ruler's start and end from the view edges; percent 0 maps to rulerPaddingLeft
     * and 100 to viewWidth - rulerPaddingRight.
     */
    public float rulerPaddingRight;
    public float rulerPaddingLeft;
    /**
     * Pixel bounds for dragging a handle or the whole range; both are 0 until their setters run.
     */
    public float pixelRangeMax;
    public float pixelRangeMin;

    /**
     * Static entry point that the long-press Runnable uses to reach the view.
     */
    public static void notifyLongPress(LayerRangeSeekBarView view) {
        view.fireLongPress();
    }

    public LayerRangeSeekBarView(@NonNull Context context) {
        super(context);
        initView();
    }

    public LayerRangeSeekBarView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayerRangeSeekBarView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Get the width of area between two thumb
     */
    private int getDrawRegionWidth() {
        // With two handles, measures from the left handle plus left padding to the right handle
        // minus right padding, e.g. pixels 100 and 300 with paddings 10 give 290 - 110 = 180; with
        // any other count it falls back to the full width.
        if (thumbs.size() == 2) {
            return (int) (thumbs.get(1).getPixel() - getPaddingRight()) -
                    (int) (thumbs.get(0).getPixel() + getPaddingLeft());
        }
        return getWidth();
    }

    private float getTotalPadding() {
        return rulerPaddingLeft + rulerPaddingRight;
    }

    /**
     * Update the pixel position of the thumb from its value
     */
    public final void syncThumbPosition(int index) {
        if (index >= thumbs.size() || thumbs.isEmpty()) {
            return;
        }
        RangeThumb thumb = thumbs.get(index);
        // Converts the stored percent into a pixel over the current viewWidth, so the handle keeps
        // its percent when the width changes.
        double pixel = percentToPixel(index, thumb.getValue());
        thumb.setPixel(pixel);
    }

    /**
     * Get the value corresponding to the current coordinates of the thumb
     */
    public final void syncThumbValue(int index) {
        if (index >= thumbs.size() || thumbs.isEmpty()) {
            return;
        }
        RangeThumb thumb = thumbs.get(index);
        // Reads the pixel back as a percent, stores it and reports it through onItemMoved.
        double percent = pixelToPercent(thumb.getPixel());

        thumb.setValue(percent);
        notifyValueChanged(index, thumb.getValue());
    }

    /**
     * Drawing Small Sliders
     */
    public final void drawThumbs(@NonNull Canvas canvas) {
        if (thumbs.isEmpty()) return;
        for (RangeThumb t : thumbs) {
            // Type 0 is drawn with its right edge at pixel plus left padding, so it sits left of
            // its position; other types start at pixel minus right padding and extend right.
            if (t.getType() == 0) {
                canvas.drawBitmap(t.getBitmap(),
                        (float) (t.getPixel() - t.getWidth() + getPaddingLeft()),
                        getPaddingTop(), null);
            } else {
                canvas.drawBitmap(t.getBitmap(),
                        (float) (t.getPixel() - getPaddingRight()),
                        getPaddingTop(), null);
            }
        }
    }

    /**
     * Returns the type of a handle whose pixel is within the slop of touchX, 2 for a touch between
     * the handles, or -1; onTouchEvent uses the result directly as a list index.
     */
    public final int findTouchedThumb(double touchX) {
        double leftX = 0;
        double rightX = 0;
        if (thumbs.isEmpty()) return -1;
        int result = -1;
        // Slop is one thumb width each side when the region between handles is narrower than four
        // thumbs, otherwise two; e.g. thumbWidth 20 and a 60 px region give a 40 px hit window per
        // handle instead of 80.
        float multiple = (getDrawRegionWidth() < thumbWidth * 4) ? 1F : 2F;
        for (int i = 0; i < thumbs.size(); i++) {
            if (i == 0) {
                leftX = thumbs.get(i).getPixel() + getPaddingLeft();
                if (touchX >= thumbs.get(i).getPixel() - thumbWidth * multiple
                        && touchX <= thumbs.get(i).getPixel() + thumbWidth * multiple) {
                    result = thumbs.get(i).getType();
                }
            } else {
                rightX = thumbs.get(i).getPixel() - getPaddingRight();
                if (touchX >= thumbs.get(i).getPixel() - thumbWidth * multiple
                        && touchX <= thumbs.get(i).getPixel() + thumbWidth * multiple) {
                    // When both handles are in reach and the first matched with type 0, the side
                    // of the second handle decides: a touch at or left of its pixel picks 0, right
                    // of it picks 1.
                    if (result == 0) {
                        result = touchX <= thumbs.get(i).getPixel() ? 0 : 1;
                    } else {
                        result = thumbs.get(i).getType();
                    }
                }
            }
        }
        // Only a touch that missed both handles can count as the middle area, bounded by leftX and
        // rightX with the paddings applied.
        if (result == -1
                && (touchX >= leftX && touchX <= rightX)) {
            result = 2;
        }
        return result;
    }

    public final void initView() {
        // Runs from every constructor, so thumbs is set before any measure, draw or touch.
        thumbs = RangeThumb.createThumbs(getResources());
        thumbWidth = RangeThumb.computeThumbWidth(thumbs);
        thumbSpacing = RangeThumb.computeThumbSpacing(thumbs);
        this.frameHeight = getContext().getResources()
                .getDimensionPixelOffset(R.dimen.frames_video_height);
        setFocusable(true);
        setFocusableInTouchMode(true);

        // trackPaint
        int trackColor = ContextCompat.getColor(getContext(), R.color.yancy_bluea200);
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(trackColor);
        trackPaint.setAlpha(177);

        // highlightPaint
        int highlightPaintColor = ContextCompat.getColor(getContext(), R.color.red);
        int highlightPaintAlpha = 200;
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(highlightPaintColor);
        highlightPaint.setAlpha(highlightPaintAlpha);
    }

    public final void moveRange(double dx) {
        //
        // Move both thumbs by delta-x. Delta-x is clamped so that neither thumb
        // leaves [pixelRangeMin, pixelRangeMax], which keeps the range width constant.
        //
        RangeThumb tLeft = thumbs.get(0);
        RangeThumb tRight = thumbs.get(1);

        double tmpLeft = tLeft.getPixel() + dx;
        double tmpRight = tRight.getPixel() + dx;
        //向左移，超出左边界
        if (tmpLeft <= pixelRangeMin) {
            dx = pixelRangeMin - tLeft.getPixel();
        }
        //向右移，超出右边界
        if (tmpRight >= pixelRangeMax) {
            dx = pixelRangeMax - tRight.getPixel();
        }
        // Recomputed with the clamped delta; if both bounds are crossed, the right clamp wins
        // because it is applied last. E.g. pixelRangeMin 50, left at 60 and dx -30 give tmpLeft
        // 30, so dx becomes -10 and the left handle stops at 50.
        tmpLeft = tLeft.getPixel() + dx;
        tmpRight = tRight.getPixel() + dx;

        tLeft.setPixel(tmpLeft);
        tRight.setPixel(tmpRight);

        double percentLeft = pixelToPercent(tLeft.getPixel());
        tLeft.setValue(percentLeft);
        double percentRight = pixelToPercent(tRight.getPixel());
        tRight.setValue(percentRight);

        // Adding rulerPaddingLeft before pixelToPercent cancels its subtraction, so the listener
        // gets the move itself as a percent of the ruler width, e.g. dx -10 over a 900 px ruler
        // gives about -1.11, not the left handle's position.
        double leftProgress = pixelToPercent(rulerPaddingLeft + dx);

        notifyRangeChanged(leftProgress);
        invalidate();
    }

    public List<RangeThumb> getThumbs() {
        return thumbs;
    }

    /**
     * Like the other notify methods, this does nothing until setmListener has supplied a listener.
     */
    public final void notifyRangeChanged(double leftProgress) {
        if (listener == null) return;
        listener.onScrollChanged(leftProgress);
    }

    //long press
    public final void fireLongPress() {
        if (listener == null) return;
        listener.onDragStart();
    }

    public final void notifyDragEnd() {
        if (listener == null) return;
        listener.onDragEnd();
    }

    public final void notifyValueChanged(int index, double percent) {
        if (listener == null) return;
        listener.onItemMoved(index, percent);
    }

    /**
     * Fired on press with the handle index and its percent; notifyThumbUp fires onItemAdjust with
     * the same pair on release.
     */
    public final void notifyThumbDown(int type, double percent) {
        if (listener == null) return;
        listener.onItemTrimmed(type, percent);
    }

    public final void notifyThumbUp(int type, double percent) {
        if (listener == null) return;
        listener.onItemAdjust(type, percent);
    }

    public final double pixelToPercent(double pixelValue) {
        // E.g. viewWidth 1000 with paddings 50 and 50: pixel 500 gives (450 / 900) * 100 = 50.
        // viewWidth has to exceed the total padding for a finite result.
        return ((pixelValue - rulerPaddingLeft) / (viewWidth - getTotalPadding())) * 100.0;
    }

    public final double percentToPixel(int index, double percent) {
        // Inverse of pixelToPercent: with the same numbers, 50 gives 0.5 * 900 + 50 = 500.
        return ((percent / 100.0) * (viewWidth - getTotalPadding()) + rulerPaddingLeft);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Only the handles are painted here, after super has drawn the background.
        drawThumbs(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width resolves from padding plus the suggested minimum unless the parent's spec fixes
        // it; height from vertical padding plus thumbSpacing.
        viewWidth = resolveSizeAndState(getPaddingLeft() + getPaddingRight()
                + getSuggestedMinimumWidth(), widthMeasureSpec, 1);
        int height = resolveSizeAndState(getPaddingBottom() + getPaddingTop()
                + (int) thumbSpacing, heightMeasureSpec, 1);
        setMeasuredDimension(viewWidth, height);
        // update the value for the thumbs
        for (int i = 0; i < thumbs.size(); i++) {
            double newValue = thumbs.get(i).getValue();
            setThumbValue(i, newValue);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        double pixelX = event.getX();
        float eventX = event.getX();
        float eventY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Remember which thumb it was.
                pressedThumb = findTouchedThumb(pixelX);
                // A touch on neither a handle nor the middle is declined, so the view gets no more
                // events for this gesture.
                if (pressedThumb == -1) return false;
                // Keeps a parent, such as a scrolling container, from taking over the gesture
                // while a handle or the range may be dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (pressedThumb == 2) {//middle
                    // Runs after 500 ms unless a move of over 10 px or the release removes it
                    // first; it sets dragging, vibrates for 50 ms and fires onDragStart.
                    longPressHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dragging = true;
                            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                            //设置震动时间
                            vibrator.vibrate(50);
                            LayerRangeSeekBarView.notifyLongPress(LayerRangeSeekBarView.this);
                        }
                    }, 500);
                    touchDownX = eventX;
                    touchDownY = eventY;
                } else {
                    RangeThumb t = thumbs.get(pressedThumb);
                    // Remember where you touched the thumb.
                    t.setOffset(pixelX);
                    notifyThumbDown(pressedThumb, t.getValue());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb == 2) {
                    double touchDeltaX = eventX - touchDownX;
                    double touchDeltaY = eventY - touchDownY;
                    // Moving over 10 px in either axis cancels the pending long press; if it had
                    // not fired yet, the gesture is handed back to the parent and this view
                    // declines the rest.
                    if (Math.abs(touchDeltaX) > 10f || Math.abs(touchDeltaY) > 10f) {
                        longPressHandler.removeCallbacksAndMessages(null);
                        if (!dragging) { //failed to long press
                            getParent().requestDisallowInterceptTouchEvent(false);
                            return false;
                        }
                    }
                    // The base moves on every event, so touchDeltaX passed to moveRange is the
                    // movement since the previous event, not since the press.
                    touchDownX = eventX;
                    touchDownY = eventY;
                    if (dragging) {
                        moveRange(touchDeltaX);
                        invalidate();
                    }
                } else {
                    // Calculate the new value using the distance touched + offset
                    RangeThumb thumb = thumbs.get(pressedThumb);
                    RangeThumb otherThumb = thumbs.get(pressedThumb == 0 ? 1 : 0);
                    double deltaX = pixelX - thumb.getOffset();
                    // E.g. left handle at 100, right at 300, offset 100 and the touch now at 350:
                    // deltaX 250 gives newValue 350, which reaches the right handle, so the left
                    // handle stops at 300.
                    double newValue = thumb.getPixel() + deltaX;
                    if (pressedThumb == 0) {//观察左滑块所移动到的位置
                        //左边界越过右非聚焦select，则参考值应该是右非聚焦select位置
                        if (newValue >= otherThumb.getPixel()) {
                            thumb.setPixel(otherThumb.getPixel());
                        } else if (newValue <= pixelRangeMin) {
                            //左边界小于 pixelRangeMin，则赋值 pixelRangeMin！！
                            thumb.setPixel(pixelRangeMin);
                        } else {//左边界位于画布内，叠加计算，更新左滑块位置
                            thumb.setPixel(thumb.getPixel() + deltaX);
                            // The offset advances only in this unclamped branch, so while a handle
                            // is held at a bound, later deltas are still measured from the last
                            // unclamped touch.
                            thumb.setOffset(pixelX);
                        }
                    } else {
                        //右边界越过左非聚焦select，则参考值应该是左非聚焦select位置
                        if (newValue <= otherThumb.getPixel()) {
                            thumb.setPixel(otherThumb.getPixel());
                        } else if (newValue >= pixelRangeMax) {
                            //右边界大于 pixelRangeMax，则赋值 pixelRangeMax！！
                            thumb.setPixel(pixelRangeMax);
                        } else {
                            thumb.setPixel(thumb.getPixel() + deltaX);
                            thumb.setOffset(pixelX);
                        }
                    }
                    // Update thumb for value
                    updateThumbPixel(pressedThumb, thumb.getPixel());
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (pressedThumb == -1) return false;
                getParent().requestDisallowInterceptTouchEvent(false);
                if (pressedThumb == 2) {//long press
                    longPressHandler.removeCallbacksAndMessages(null);
                    // A release in the middle ends a range drag, or, if the long press never
                    // fired, is passed on as a tap through onTouchTimeline.
                    if (dragging) {
                        dragging = false;
                        notifyDragEnd();
                    } else {//上抛click
                        TimelineTouchListener l = listener;
                        if (l != null) {
                            l.onTouchTimeline(event);
                        }
                    }
                } else {
                    RangeThumb t = thumbs.get(pressedThumb);
                    notifyThumbUp(pressedThumb, t.getValue());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb == -1) return false;
                // Clears the pending long press and the dragging flag without any listener
                // callback.
                longPressHandler.removeCallbacksAndMessages(null);
                dragging = false;
                return true;
        }
        return false;
    }

    public final void updateThumbPixel(int index, double newValue) {
        // Sets the pixel first, then syncThumbValue derives the percent from it and fires
        // onItemMoved.
        RangeThumb t = thumbs.get(index);
        t.setPixel(newValue);
        syncThumbValue(index);
        invalidate();
    }

    /**
     * rulerView 起始点与终点的偏移
     */
    public void setRulerViewPadding(float padLeft, float padRight) {
        // Only stores the offsets; handle pixels follow them on the next onMeasure or
        // setThumbValue.
        this.rulerPaddingLeft = padLeft;
        this.rulerPaddingRight = padRight;
    }

    /**
     * Set to the value corresponding to position
     */
    public void setThumbValue(int index, double value) {
        // Takes a percent of the ruler, 0 to 100, and moves the handle's pixel to match through
        // syncThumbPosition.
        thumbs.get(index).setValue(value);
        syncThumbPosition(index);
        invalidate();
    }

    public void setmListener(TimelineTouchListener listener) {
        this.listener = listener;
    }


    /**
     * Right bound in view pixels for the right handle and for the range's right edge in moveRange.
     */
    public void setmPixelRangeMax(float pixelRangeMax) {
        this.pixelRangeMax = pixelRangeMax;
    }

    /**
     * Left bound in view pixels for the left handle and for the range's left edge in moveRange.
     */
    public void setmPixelRangeMin(float pixelRangeMin) {
        this.pixelRangeMin = pixelRangeMin;
    }
}
