package com.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows an image fitted in the view with a crop window over it. The window's corners drag to
 * resize it (keeping the aspect ratio when it is fixed), its inside drags to move it, and with
 * multi-touch a pinch scales it; it stays on the image. The image turns in steps of 90 degrees and
 * flips. The crop points are the window's corners in the pixels of the original image.
 */
public class CropImageView extends View {
    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }

    /** The outcome of a crop: the cropped image, or the error, with the crop points and rotation. */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;
        private final float[] cropPoints;
        private final int rotation;

        public CropResult(Uri uri, Exception error, float[] cropPoints, int rotation) {
            this.uri = uri;
            this.error = error;
            this.cropPoints = cropPoints;
            this.rotation = rotation;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        public float[] getCropPoints() {
            return cropPoints;
        }

        public int getRotation() {
            return rotation;
        }
    }

    private static final int NONE = -1;
    private static final int MOVE = 4;

    private final Paint windowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix imageMatrix = new Matrix();
    private final RectF imageBounds = new RectF();
    private final RectF window = new RectF();
    private final float touchRadius;
    private final float minWindowSize;
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private Rect initialCropRect;
    private int rotation;
    private boolean flipHorizontally;
    private float zoom = 1f;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private boolean fixAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean autoZoomEnabled = true;
    private boolean multiTouchEnabled;
    private int dragTarget = NONE;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minWindowSize = 42 * density;
        windowPaint.setStyle(Paint.Style.STROKE);
        windowPaint.setStrokeWidth(2 * density);
        windowPaint.setColor(Color.WHITE);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(density);
        guidePaint.setColor(0xAAFFFFFF);
        shadePaint.setColor(0x99000000);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleWindow(detector.getScaleFactor());
                return true;
            }
        });
    }

    public void setImageBitmap(Bitmap bitmap, Rect initialCropRect) {
        this.bitmap = bitmap;
        this.initialCropRect = initialCropRect;
        rotation = 0;
        flipHorizontally = false;
        zoom = 1f;
        layoutImage(true);
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY, boolean fixAspectRatio) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        this.fixAspectRatio = fixAspectRatio;
        layoutImage(true);
    }

    public void setAutoZoomEnabled(boolean enabled) {
        this.autoZoomEnabled = enabled;
    }

    public void setMultiTouchEnabled(boolean enabled) {
        this.multiTouchEnabled = enabled;
    }

    public int getRotatedDegrees() {
        return rotation;
    }

    public boolean isFlippedHorizontally() {
        return flipHorizontally;
    }

    public RectF getWindowRect() {
        return new RectF(window);
    }

    /** Turns the image by 90 degrees clockwise; the crop window starts over. */
    public void rotateImage() {
        rotation = (rotation + 90) % 360;
        zoom = 1f;
        layoutImage(false);
    }

    /** Mirrors the image left to right; the crop window starts over. */
    public void flipImageHorizontally() {
        flipHorizontally = !flipHorizontally;
        zoom = 1f;
        layoutImage(false);
    }

    /** The crop window's corners (clockwise from its top left) in the original image's pixels. */
    public float[] getCropPoints() {
        float[] points = {window.left, window.top, window.right, window.top,
                window.right, window.bottom, window.left, window.bottom};
        Matrix inverse = new Matrix();
        imageMatrix.invert(inverse);
        inverse.mapPoints(points);
        return points;
    }

    /** The pixels inside the crop window, turned and flipped as shown. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) throw new IllegalStateException("no image");
        float scale = fitScale() * zoom;
        int width = Math.max(1, Math.round(window.width() / scale));
        int height = Math.max(1, Math.round(window.height() / scale));
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Matrix m = new Matrix(imageMatrix);
        m.postTranslate(-window.left, -window.top);
        m.postScale(1f / scale, 1f / scale);
        canvas.drawBitmap(bitmap, m, bitmapPaint);
        return out;
    }

    private float fitScale() {
        if (bitmap == null) return 1f;
        boolean turned = rotation % 180 != 0;
        float w = turned ? bitmap.getHeight() : bitmap.getWidth();
        float h = turned ? bitmap.getWidth() : bitmap.getHeight();
        float availW = getWidth() - getPaddingLeft() - getPaddingRight();
        float availH = getHeight() - getPaddingTop() - getPaddingBottom();
        if (availW <= 0 || availH <= 0) return 1f;
        return Math.min(availW / w, availH / h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage(true);
    }

    private void layoutImage(boolean useInitialRect) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        float scale = fitScale() * zoom;
        imageMatrix.reset();
        imageMatrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        imageMatrix.postScale(flipHorizontally ? -1 : 1, 1);
        imageMatrix.postRotate(rotation);
        imageMatrix.postScale(scale, scale);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        imageMatrix.postTranslate(cx, cy);
        imageBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageMatrix.mapRect(imageBounds);
        if (useInitialRect && initialCropRect != null && rotation == 0 && !flipHorizontally) {
            window.set(initialCropRect);
            imageMatrix.mapRect(window);
            window.intersect(imageBounds);
        } else {
            window.set(imageBounds);
        }
        if (fixAspectRatio) fitAspect(window);
        invalidate();
    }

    /** Shrinks the rect about its center to the fixed aspect ratio. */
    private void fitAspect(RectF rect) {
        float ratio = aspectRatioX / (float) aspectRatioY;
        float w = rect.width();
        float h = rect.height();
        if (w / h > ratio) w = h * ratio;
        else h = w / ratio;
        float cx = rect.centerX();
        float cy = rect.centerY();
        rect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
    }

    private void scaleWindow(float factor) {
        float w = Math.max(minWindowSize, Math.min(imageBounds.width(), window.width() * factor));
        float h = fixAspectRatio ? w * aspectRatioY / aspectRatioX : Math.max(minWindowSize,
                Math.min(imageBounds.height(), window.height() * factor));
        if (h > imageBounds.height()) {
            h = imageBounds.height();
            if (fixAspectRatio) w = h * aspectRatioX / aspectRatioY;
        }
        float cx = window.centerX();
        float cy = window.centerY();
        window.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        keepOnImage();
        invalidate();
    }

    private void keepOnImage() {
        float dx = 0;
        float dy = 0;
        if (window.left < imageBounds.left) dx = imageBounds.left - window.left;
        else if (window.right > imageBounds.right) dx = imageBounds.right - window.right;
        if (window.top < imageBounds.top) dy = imageBounds.top - window.top;
        else if (window.bottom > imageBounds.bottom) dy = imageBounds.bottom - window.bottom;
        window.offset(dx, dy);
        window.intersect(imageBounds);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, imageMatrix, bitmapPaint);
        Path shade = new Path();
        shade.addRect(imageBounds, Path.Direction.CW);
        shade.addRect(window, Path.Direction.CCW);
        canvas.drawPath(shade, shadePaint);
        canvas.drawRect(window, windowPaint);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && dragTarget != NONE)) {
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3;
                float y = window.top + window.height() * i / 3;
                canvas.drawLine(x, window.top, x, window.bottom, guidePaint);
                canvas.drawLine(window.left, y, window.right, y, guidePaint);
            }
        }
    }

    private int cornerAt(float x, float y) {
        float[][] corners = {{window.left, window.top}, {window.right, window.top},
                {window.right, window.bottom}, {window.left, window.bottom}};
        for (int i = 0; i < 4; i++) {
            if (Math.hypot(x - corners[i][0], y - corners[i][1]) <= touchRadius) return i;
        }
        return window.contains(x, y) ? MOVE : NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        if (multiTouchEnabled) {
            scaleDetector.onTouchEvent(event);
            if (scaleDetector.isInProgress()) return true;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragTarget = cornerAt(x, y);
                lastX = x;
                lastY = y;
                if (dragTarget != NONE) getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return dragTarget != NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragTarget == MOVE) {
                    window.offset(x - lastX, y - lastY);
                    keepOnImage();
                } else if (dragTarget != NONE) {
                    dragCorner(dragTarget, x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragTarget != NONE && autoZoomEnabled) autoZoom();
                dragTarget = NONE;
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
            default:
                return super.onTouchEvent(event);
        }
    }

    private void dragCorner(int corner, float x, float y) {
        x = Math.max(imageBounds.left, Math.min(imageBounds.right, x));
        y = Math.max(imageBounds.top, Math.min(imageBounds.bottom, y));
        boolean left = corner == 0 || corner == 3;
        boolean top = corner == 0 || corner == 1;
        float anchorX = left ? window.right : window.left;
        float anchorY = top ? window.bottom : window.top;
        float w = Math.max(minWindowSize, Math.abs(anchorX - x));
        float h = Math.max(minWindowSize, Math.abs(anchorY - y));
        if (fixAspectRatio) h = w * aspectRatioY / aspectRatioX;
        float newX = left ? anchorX - w : anchorX + w;
        float newY = top ? anchorY - h : anchorY + h;
        window.set(Math.min(anchorX, newX), Math.min(anchorY, newY), Math.max(anchorX, newX), Math.max(anchorY, newY));
        if (!imageBounds.contains(window)) {
            window.intersect(imageBounds);
            if (fixAspectRatio) fitAspect(window);
        }
    }

    /** Zooms in on a crop window that has become small, so it fills more of the view. */
    private void autoZoom() {
        float viewW = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewH = getHeight() - getPaddingTop() - getPaddingBottom();
        if (window.width() > viewW * 0.4f || window.height() > viewH * 0.4f || zoom >= 4f) return;
        float factor = Math.min(4f / zoom, Math.min(viewW * 0.6f / window.width(), viewH * 0.6f / window.height()));
        if (factor <= 1f) return;
        float[] points = getCropPoints();
        zoom *= factor;
        layoutImage(false);
        // the window keeps its part of the image, centred in the view
        imageMatrix.mapPoints(points);
        RectF target = new RectF(points[0], points[1], points[4], points[5]);
        target.sort();
        imageMatrix.postTranslate(getWidth() / 2f - target.centerX(), getHeight() / 2f - target.centerY());
        target.offset(getWidth() / 2f - target.centerX(), getHeight() / 2f - target.centerY());
        imageBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageMatrix.mapRect(imageBounds);
        window.set(target);
        window.intersect(imageBounds);
        invalidate();
    }
}
