/*
 * Horizontal seek bar that draws a filled track from the left edge up to the thumb and centers a
 * bitmap thumb on that x. The thumb position mThumbOffset is in pixels, and mCurProgress is the
 * same position as a fraction of the width. Touches move the thumb directly and report fractions
 * to VideoSeekListener: drag start on down, changes on move and the final value on up. A move is
 * clamped between mMinThumbOffset and mMaxThumbOffset, and VideoTouchListener hears when a move
 * hits either limit. setProgress and setCurrentThumbOffset set the position from code, and the
 * latter waits for layout when the width is unknown.
 */
package layout.ae.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elrirel.R;

import app.util2.AppUtils;

public class MyVideoSeekBar extends View {
    /**
     * Static, so the thumb size is shared by every instance.
     */
    public static int thumbWidthDp = 34;
    public static int thumbHeightDp = 18;   // 滑块的高度
    /**
     * Given in dp and converted to pixels in the constructor; setHeight later stores pixels
     * directly, as half the value passed.
     */
    public int barHeight = 4;   // 中间总控条的高度

    public int viewWidth;
    public float mCurProgress;   // 进度
    public float mMinDx = 1f;
    /**
     * The default 0 lets the thumb reach the left edge unless setMinThumbOffset raises it.
     */
    public int mMinThumbOffset;
    /**
     * Reset to the width minus half a thumb on every size change, which replaces any earlier
     * setMaxThumbOffset value.
     */
    public int mMaxThumbOffset;
    public int mThumbOffset;
    public int mBarY;
    public int mThumbWidth, mThumbHeight;
    public int mProgressColor;
    public int mBackgroundColor;
    public Bitmap mThumbBitmap;

    public VideoSeekListener seekListener;
    public VideoTouchListener mOnOnTouchEndListener;

    /**
     * Set to 0 in onSizeChanged, so a pixel x maps to the fraction x / width.
     */
    public int mLeftOffset;
    public Paint paint = new Paint();

    public MyVideoSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.seekbar_thumb);
        mThumbWidth = AppUtils.dpToPxWithContext(thumbWidthDp, getContext());
        mThumbHeight = AppUtils.dpToPxWithContext(thumbHeightDp, getContext());
        barHeight = AppUtils.dpToPxWithContext(barHeight, getContext());
        mProgressColor = getResources().getColor(R.color.yancy_bluea200);
        mBackgroundColor = getResources().getColor(R.color.transparent);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawProgressBar(canvas);
        drawThumb(canvas);
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        mLeftOffset = 0 ;
        // Centers the track vertically: a height of 60 with a 12 px track gives mBarY 24.
        mBarY = h / 2 - barHeight / 2;
        // Restores the thumb from the stored fraction; 0.25 on a 400 px view gives 100.
        mThumbOffset = (int) (mLeftOffset + w * mCurProgress);
        // A restored spot left of the minimum is moved to the minimum, and the adjusted fraction
        // is reported as not coming from a drag.
        if (mThumbOffset < mMinThumbOffset) {
            mThumbOffset = mMinThumbOffset;
            mCurProgress = (float)mThumbOffset/w;
            if(seekListener != null) seekListener.onProgressChanged(mCurProgress, false);
        }
        // For example width 400 with a 102 px thumb gives 349.
        mMaxThumbOffset = w - mThumbWidth / 2;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public final void drawProgressBar(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(mProgressColor);
        // Filled part from the left edge to the thumb, then the rest of the track in the
        // background color.
        canvas.drawRect(new RectF(mLeftOffset, mBarY , mThumbOffset, mBarY +barHeight),paint);
        paint.setColor(mBackgroundColor);
        canvas.drawRect(new RectF(mThumbOffset ,mBarY , mLeftOffset +viewWidth, mBarY + barHeight),paint);
    }

    public final void drawThumb(Canvas canvas) {
        paint.setColor(getResources().getColor(R.color.subscribe_item_selected_bg));
        paint.setAntiAlias(true);
        RectF rectF = new RectF();
        rectF.left = mThumbOffset - mThumbWidth / 2f;
        rectF.top = mBarY + barHeight /2 - mThumbHeight / 2f;    // 以进度条中线为中心
        rectF.right = rectF.left + mThumbWidth;
        rectF.bottom = rectF.top + mThumbHeight;
        // Half the thumb lies on each side of mThumbOffset, so at offset 0 half of it is outside
        // the view.
        canvas.drawBitmap(mThumbBitmap, null, rectF, null);
    }

    public float xToProgress(float x) {
        if (viewWidth <= 0) {
            // -1 signals an unmeasured view.
            return -1;
        }
        return (x - mLeftOffset) / viewWidth;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Down jumps the thumb to the touch point, clamped, but reports only onDragStart,
                // not the new value.
                mThumbOffset = (int) event.getX();
                if (mThumbOffset < mMinThumbOffset) {
                    mThumbOffset = mMinThumbOffset;
                }
                if (mThumbOffset > mMaxThumbOffset) {
                    mThumbOffset = mMaxThumbOffset;
                }
                if (seekListener != null) seekListener.onDragStart();
                break;
            case MotionEvent.ACTION_MOVE:
                mThumbOffset = (int) event.getX();
                boolean canChange = true;
                // Reaching a limit reports onMinReached or onMaxReached instead of onStop, and the
                // progress is still reported below.
                if (mThumbOffset <= mMinThumbOffset) {
                    canChange = false;
                    mThumbOffset = mMinThumbOffset;
                    if (mOnOnTouchEndListener != null) mOnOnTouchEndListener.onMinReached();
                }
                if (mThumbOffset >= mMaxThumbOffset) {
                    canChange = false;
                    mThumbOffset = mMaxThumbOffset;
                    if (mOnOnTouchEndListener != null) mOnOnTouchEndListener.onMaxReached();
                }
                if(canChange && mOnOnTouchEndListener != null) {
                    mOnOnTouchEndListener.onStop();
                }
                if (seekListener != null)
                    seekListener.onProgressChanged((float) (mThumbOffset - mLeftOffset) / viewWidth, true);
                break;
            case MotionEvent.ACTION_UP:
                float progress = (float) (mThumbOffset - mLeftOffset) / viewWidth;
                if (seekListener != null) {
                    seekListener.onDragEnd(progress);
                    // mCurProgress is only updated on release when a seek listener is set.
                    mCurProgress = progress;
                }
                if (mOnOnTouchEndListener != null) mOnOnTouchEndListener.onStop();
                break;
        }
        // Every event redraws the bar and is consumed.
        invalidate();
        return true;
    }

    public void setHeight(int height) {
        barHeight = height/2;
    }

    public void setListener(VideoSeekListener listener) {
        this.seekListener = listener;
    }

    public VideoSeekListener getListener() {
        return this.seekListener;
    }

    public float getmCurProgress(){
        return mCurProgress;
    }

    public void setCurrentThumbOffset(final int thumbOffset, final boolean fromUser) {
        mThumbOffset = thumbOffset;
        // Before layout, the call is posted to the view's queue and retried until a width exists.
        if (viewWidth <= 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    setCurrentThumbOffset(thumbOffset, fromUser);
                }
            });
            return;
        }
        // Both branches store the same fraction; only user calls with a listener set report it,
        // with isDragging false.
        if (fromUser && seekListener != null) {
            mCurProgress = (float) (mThumbOffset - mLeftOffset) / viewWidth;
            invalidate();
            seekListener.onProgressChanged(mCurProgress, false);
        } else {
            mCurProgress = (float) (mThumbOffset - mLeftOffset) / viewWidth;
            invalidate();
        }
    }

    public void setProgress(float progress, boolean animl) {
        mCurProgress = progress;
        // The fraction becomes pixels here without clamping to the min and max offsets.
        mThumbOffset = (int) (mLeftOffset + viewWidth * mCurProgress);
        invalidate();
        // With animl set, the listener receives a full start, change and end sequence as if the
        // user had dragged.
        if (animl && seekListener != null) {
            seekListener.onDragStart();
            seekListener.onProgressChanged(mCurProgress, true);
            seekListener.onDragEnd(mCurProgress);
        }
    }

    public void setMaxThumbOffset(int maxOffset) {
        this.mMaxThumbOffset = maxOffset;
    }

    public void setMinDx(float minDx) {
        this.mMinDx = minDx;
    }

    public void setMinThumbOffset(int minOffset) {
        this.mMinThumbOffset = minOffset;
    }

    public void setmOnOnTouchEndListener(VideoTouchListener onTouchEnd) {
        this.mOnOnTouchEndListener = onTouchEnd;
    }

    public interface VideoSeekListener {
        void onProgressChanged(float progress, boolean isDragging);
        void onDragStart();
        void onDragEnd(float progress);
    }

    public interface VideoTouchListener {
        void onStop();
        void onMaxReached();
        void onMinReached();
    }
}
