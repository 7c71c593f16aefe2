/*
 * A GIF view that clips its drawing to an optional path and tracks pinch-zoom and drag state. The
 * constructor creates two detectors: one multiplies mScaleFactor, kept between 1x and 4x
 * mFristScaleFactor, and the other adds focus movement to mFocusX/mFocusY. The view only stores
 * these values; onDraw applies just the clip.
 */
package layout.puzzle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.ScaleGestureDetector;

import com.elrirel.data.MySize;

import pl.droidsonroids.gif.GifImageView;

import gesture.RotateGestureDetector;

public class PathGifImageView extends GifImageView {

    /**
     * When null, onDraw draws unclipped.
     */
    public Path mPath;

    public float mScaleFactor = 1.0f;
    /**
     * Base scale that sets the zoom bounds in ScaleListener.
     */
    public float mFristScaleFactor = 1.0f;

    /**
     * Pan offsets accumulated from drag deltas in MoveListener.
     */
    public float mFocusX = 0.f;
    public float mFocusY = 0.f;

    public MySize mImageSize;
    public MySize mLayoutSize;

    public ScaleGestureDetector scaleDetector;
    public RotateGestureDetector moveDetector;

    public MySize getmImageSize() {
        return mImageSize;
    }

    public void setmImageSize(int width, int height) {
        mImageSize = new MySize(width, height);
    }

    public void setmLayoutSize(int width, int height) {
        mLayoutSize = new MySize(width, height);
    }

    public void setmFristScaleFactor(float scale) {
        mFristScaleFactor = scale;
    }

    public void setmFocusXY(float x, float y) {
        mFocusX = x;
        mFocusY = y;
    }

    public float getmScaleFactor() {
        return mScaleFactor;
    }

    public void setmScaleFactor(float mScaleFactor) {
        this.mScaleFactor = mScaleFactor;
    }

    public Matrix matrix = new Matrix();

    public PathGifImageView(Context context) {
        super(context);

        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        moveDetector = new RotateGestureDetector(getContext(), new MoveListener());
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The clip is set before super draws, so GIF pixels outside the path are discarded.
        if (mPath != null) {
            canvas.clipPath(mPath);
        }
        super.onDraw(canvas);
    }

    /**
     * 设置绘制时使用的裁剪路径
     */
    public void setmPath(Path mPath) {
        this.mPath = mPath;
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            mScaleFactor *= scaleGestureDetector.getScaleFactor();
            // Example: with mFristScaleFactor 0.5 the range is 0.5 to 2.0, so a product of 2.4 is
            // clamped to 2.0.
            mScaleFactor = Math.max(1.0f * mFristScaleFactor, Math.min(mScaleFactor, 4.0f * mFristScaleFactor));
            return true;
        }
    }

    public class MoveListener extends RotateGestureDetector.RotateListener {
        @Override
        public boolean onScale(RotateGestureDetector detector) {
            // The delta is the focus movement since the previous event; adding it each time builds
            // the total drag offset.
            PointF detla = detector.getFocusDelta();
            mFocusX += detla.x;
            mFocusY += detla.y;
            return true;
        }
    }
}
