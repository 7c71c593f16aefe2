package drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.model.DrawRequest;
import com.airbnb.lottie.model.layer.CompositionLayerRenderer;
import com.airbnb.lottie.model.layer.CompositionModel;
import com.sellelix.math.Matrix4;

import app.async.Cancelable;
import app.util2.AppLogger;
import app.util2.CancelToken;
import app.util2.ThreadPools;

/**
 * The editor preview's drawable: the composition frame at the current time over the editor's
 * backdrop. Works that export with transparency (not MP4) get a checkerboard behind the frame.
 * Hidden, it draws nothing; after a full preview it keeps showing the preview's last bitmap until
 * the composition moves to another time; after a failed preview it shows the error message.
 * It also keeps the editor's current play range, and renders the frame a preview starts from in
 * the background before playing.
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
    private volatile CancelToken renderToken;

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

    /** Sets the play range; a current position outside it moves to its start. */
    public void setPreviewRange(double start, double end) {
        rangeStart = start;
        rangeEnd = end;
        if (rangeCurrent < start || rangeCurrent > end) {
            rangeCurrent = start;
        }
        invalidateSelf();
    }

    /** Length of the play range in ms. */
    public double getDuration() {
        return rangeEnd - rangeStart;
    }

    /** The time playing of the range starts from. */
    public double getCurrentFrame() {
        return rangeCurrent;
    }

    /** Drops the preview frame (the frame timing changed) and draws again. */
    public void refresh() {
        previewFrame = null;
        previewFrameTime = Double.NaN;
        invalidateSelf();
    }

    /**
     * Renders the frame at the current play position in the background and shows it while the
     * composition is at that time; onRendered runs (on the rendering thread) once it is ready.
     * Nothing more happens once cancelable reports cancelled, or after dispose or another start.
     */
    public void startRendering(final Runnable onRendered, final Cancelable cancelable) {
        CancelToken old = renderToken;
        if (old != null) {
            old.cancel();
        }
        final CancelToken token = new CancelToken();
        renderToken = token;
        final double time = rangeCurrent;
        final Rect bounds = new Rect(getBounds());
        ThreadPools.runInBackground(() -> {
            if (cancelable.isCancelled() || token.isCancelled()) {
                return;
            }
            final Bitmap bitmap = renderFrame(time, bounds.width(), bounds.height(), token);
            if (bitmap == null || cancelable.isCancelled() || token.isCancelled()) {
                return;
            }
            ThreadPools.runOnUiThread(() -> {
                if (!cancelable.isCancelled() && !token.isCancelled()) {
                    setPreviewFrame(bitmap, time);
                }
            });
            onRendered.run();
        });
    }

    private Bitmap renderFrame(double time, int width, int height, CancelToken token) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        CompositionModel root = getComposition().L();
        CompositionLayerRenderer renderer = root != null ? root.Ec() : null;
        if (renderer == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            renderer.drawSync(DrawRequest.obtain(), new Canvas(bitmap), bitmap, time, new Matrix(), new Matrix4(), token);
        } catch (Exception e) {
            AppLogger.error("CompositionDrawable", e);
            return null;
        }
        return bitmap;
    }

    /** Stops any background render and lets go of the frames; the drawable draws nothing after. */
    public void dispose() {
        CancelToken token = renderToken;
        if (token != null) {
            token.cancel();
        }
        renderToken = null;
        previewFrame = null;
        previewFrameTime = Double.NaN;
        errorText = null;
        visible = false;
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
        if (frame != null && !frame.isRecycled() && previewFrameTime == getComposition().Y()) {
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
