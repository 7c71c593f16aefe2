package drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;

import app.async.Cancelable;

/**
 * The editor preview's drawable: the composition frame at the current time over the editor's
 * backdrop. Works that export with transparency (not MP4) get a checkerboard behind the frame.
 * Hidden, it draws nothing; after a full preview it keeps showing the preview's last bitmap until
 * the composition moves to another time; after a failed preview it shows the error message.
 * It also keeps the editor's current play range and plays it: while rendering, the composition
 * moves one frame step at a time through the range, starting again at its start after its end.
 */
public class CompositionDrawable extends LottieDrawable {
    private static final int CHECKER_DARK = 0xFF3A3A3A;
    private static final int CHECKER_LIGHT = 0xFF5A5A5A;

    /** Set while audio for a preview is being prepared. */
    public boolean loading;
    /** The play range of the editor, in composition ms. */
    public double rangeStart;
    public double rangeEnd;
    /** Where playing of the range starts. */
    public double rangeCurrent;

    private final boolean transparentBackground;
    private boolean darkTheme;
    private boolean visible = true;
    private Bitmap previewFrame;
    private double previewFrameTime = Double.NaN;
    private String errorText;
    private final Paint backgroundPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler frameHandler = new Handler(Looper.getMainLooper());
    private Runnable frameTask;

    public CompositionDrawable(LottieComposition composition, boolean transparentBackground, boolean darkTheme) {
        super(composition);
        this.transparentBackground = transparentBackground;
        this.darkTheme = darkTheme;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(36);
    }

    public void show() {
        if (!visible) {
            visible = true;
            invalidateSelf();
        }
    }

    public void hide() {
        if (visible) {
            visible = false;
            invalidateSelf();
        }
    }

    public void setDarkTheme(boolean dark) {
        if (darkTheme != dark) {
            darkTheme = dark;
            invalidateSelf();
        }
    }

    public void setPlaybackRange(double start, double end, double current) {
        rangeStart = start;
        rangeEnd = end;
        rangeCurrent = current;
        invalidateSelf();
    }

    /** Sets the range shown, starting at its start. */
    public void setPreviewRange(double start, double end) {
        setPlaybackRange(start, end, start);
    }

    /** Length of the range shown, in ms. */
    public double getDuration() {
        return rangeEnd - rangeStart;
    }

    /** The time in the range that is shown now. */
    public double getCurrentFrame() {
        return rangeCurrent;
    }

    /**
     * Plays the range from its current time: each frame step (the composition's frame duration)
     * the composition moves to the next time and the frame is drawn. firstFrame runs once, after
     * the first frame; playing stops when cancel reports cancelled or the drawable is disposed.
     */
    public void startRendering(final Runnable firstFrame, final Cancelable cancel) {
        stopRendering();
        frameTask = new Runnable() {
            private boolean first = true;

            @Override
            public void run() {
                if (frameTask != this || cancel.isCancelled()) {
                    return;
                }
                getComposition().setCurrentTime(rangeCurrent);
                invalidateSelf();
                if (first) {
                    first = false;
                    firstFrame.run();
                }
                double step = getComposition().getFrameDuration();
                double next = rangeCurrent + step;
                rangeCurrent = next > rangeEnd ? rangeStart : next;
                frameHandler.postDelayed(this, Math.max(1L, Math.round(step)));
            }
        };
        frameHandler.post(frameTask);
    }

    private void stopRendering() {
        if (frameTask != null) {
            frameHandler.removeCallbacks(frameTask);
            frameTask = null;
        }
    }

    /** The frame rate changed: the next frames step by the new frame duration; redraws now. */
    public void refresh() {
        invalidateSelf();
    }

    /** Stops playing and lets go of the preview frame; the drawable draws nothing afterwards. */
    public void dispose() {
        stopRendering();
        previewFrame = null;
        errorText = null;
        visible = false;
        invalidateSelf();
    }

    /** Shows bitmap while the composition stays at time. */
    public void setPreviewFrame(Bitmap bitmap, double time) {
        previewFrame = bitmap;
        previewFrameTime = time;
        errorText = null;
        invalidateSelf();
    }

    public void showError(Throwable error) {
        String message = error != null ? error.getLocalizedMessage() : null;
        errorText = message != null ? message : String.valueOf(error);
        invalidateSelf();
    }

    /** Drops the preview frame and any error shown. */
    public void reset() {
        previewFrame = null;
        previewFrameTime = Double.NaN;
        errorText = null;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!visible) {
            return;
        }
        Rect bounds = getBounds();
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }
        drawBackground(canvas, bounds);
        if (errorText != null) {
            textPaint.setColor(darkTheme ? Color.WHITE : Color.BLACK);
            canvas.drawText(errorText, bounds.exactCenterX(), bounds.exactCenterY(), textPaint);
            return;
        }
        Bitmap frame = previewFrame;
        if (frame != null && !frame.isRecycled() && previewFrameTime == getComposition().getCurrentTime()) {
            canvas.drawBitmap(frame, null, bounds, framePaint);
            return;
        }
        previewFrame = null;
        super.draw(canvas);
    }

    private void drawBackground(Canvas canvas, Rect bounds) {
        if (!transparentBackground) {
            backgroundPaint.setColor(darkTheme ? Color.BLACK : Color.WHITE);
            canvas.drawRect(bounds, backgroundPaint);
            return;
        }
        int cell = Math.max(8, Math.min(bounds.width(), bounds.height()) / 24);
        for (int y = bounds.top; y < bounds.bottom; y += cell) {
            for (int x = bounds.left; x < bounds.right; x += cell) {
                boolean dark = (((x - bounds.left) / cell) + ((y - bounds.top) / cell)) % 2 == 0;
                backgroundPaint.setColor(dark ? CHECKER_DARK : CHECKER_LIGHT);
                canvas.drawRect(x, y, Math.min(x + cell, bounds.right), Math.min(y + cell, bounds.bottom), backgroundPaint);
            }
        }
    }
}
