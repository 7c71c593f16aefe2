/*
 * Shows a thumbnail strip and play indicator whose duration, frame count and frames come from a
 * FrameSource set through setDrawable. The time range runs from 0 to totalDuration, and
 * setCurrentTime moves the indicator and redraws. renderFrame draws a requested frame on a
 * background pool into the caller's bitmap. When the fitted source size differs from the bitmap,
 * it goes through a pooled temporary bitmap. A source must be set before any frame is rendered.
 */
package layout.matte;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import analytics.BitmapPool;

import app.ui.TaskHandler;

import app.util2.AppUtils;
import app.util2.BitmapUtils;
import app.util2.CancelToken;
import app.util2.Md5Utils;
import app.util2.ThreadPools;

import com.elrirel.data.MySize;

import layout.ae.ui.layer.ThumbRangeView;

import pl.droidsonroids.gif.FrameSource;

public class VideoThumbView extends ThumbRangeView {
    public FrameSource gifDrawable;
    public double currentTime;
    public double totalDuration;

    /**
     * Created lazily on first request and then kept for the life of the view.
     */
    public String cacheKey;

    public VideoThumbView(Context context) {
        super(context);
    }

    /**
     * Only this constructor sets the thicker red indicator, so views built with the one-argument
     * constructor keep the parent's styling.
     */
    public VideoThumbView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setPlayIndicatorStrokeWidth(AppUtils.getDensity() * 4);
        setPlayIndicatorColor(Color.RED);
    }


    @Override
    public double getTotalDuration() {
        return totalDuration;
    }

    @Override
    public long getIndicatorTop() {
        return getPaddingTop();
    }

    @Override
    public long getIndicatorBottom() {
        return getHeight() - getPaddingBottom();
    }

    @Override
    public double getStartTime() {
        return 0;
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }

    @Override
    public long getTotalFrames() {
        // Reports 0 frames while no source is set.
        if (gifDrawable != null) {
            return gifDrawable.i();
        }
        return 0L;
    }

    @Override
    public String getCacheKey() {
        if (cacheKey == null) {
            cacheKey = Md5Utils.generateUuidMd5();
        }
        return cacheKey;
    }

    @Override
    public void renderFrame(
        final long time, final Bitmap bitmap,
        final CancelToken token, final TaskHandler.Callback callback
    ) {
        // The callback is invoked from inside this pooled task, not posted back to the caller's
        // thread.
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                // A cancelled token skips all drawing, and the callback is then never called.
                if (!token.isCancelled()) {
                    // The source size is fitted into a square as large as the target's longer
                    // side. If the result matches the target exactly, frames are drawn straight
                    // into it. Otherwise a pooled bitmap of the fitted size is drawn into and
                    // copied across.
                    int maxSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
                    MySize size = BitmapUtils.fitSize(
                        new MySize(gifDrawable.getWidth(), gifDrawable.getHeight()),
                            maxSize, maxSize);
                    Bitmap config;
                    if (size.width == bitmap.getWidth() && size.height == bitmap.getHeight()) {
                        config = bitmap;
                    } else {
                        config = BitmapPool.obtainArgb8888(size.width, size.height);
                    }
                    gifDrawable.t(time, config);
                    if (config != bitmap) {
                        BitmapUtils.drawBitmapWithMode(config, null, bitmap, null);
                        // The temporary bitmap goes back to the pool only after it has been copied
                        // into the target.
                        BitmapPool.returnToPool(config);
                    }
                    if (callback != null) {
                        callback.onSuccess(bitmap);
                    }
                }
            }
        });
    }

    @Override
    public int getThumbTop() {
        // Thumbnails are inset by indicatorMargin at the top and bottom, while the indicator spans
        // the full padded height.
        return ThumbRangeView.indicatorMargin;
    }

    @Override
    public int getThumbBottom() {
        return getHeight() - ThumbRangeView.indicatorMargin;
    }

    public void setCurrentTime(double currentTime) {
        // Only the upper end is clamped. A value above totalDuration is stored as totalDuration,
        // while negative values are kept as given.
        if (this.currentTime != currentTime) {
            this.currentTime = currentTime;
            if (currentTime > totalDuration) {
                this.currentTime = totalDuration;
            }
            invalidate();
        }
    }

    public void setDrawable(FrameSource drawable) {
        // The source must not be null, and its duration is read only once, here.
        this.gifDrawable = drawable;
        totalDuration = gifDrawable.getDuration();
        invalidate();
    }
}
