/*
 * Shows a GIF clipped to a rounded rectangle with a white outline, and lets a pinch resize it
 * through the image matrix. Touch events feed scaleDetector, whose listener keeps scale between
 * 0.1 and 10. onTouch then rebuilds the matrix from scale, rotation, translateX and translateY,
 * and applies it along with alpha.
 */
package layout.maker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import pl.droidsonroids.gif.GifImageView;

public class MyPathGifView extends GifImageView implements View.OnTouchListener{
    /**
     * Radius in pixels for every corner of both the clip and the outline.
     */
    public int cornerRadius = 100;
    public Paint strokePaint;

    public ScaleGestureDetector scaleDetector;
    public Matrix matrix = new Matrix();
    public float scale;
    public float rotation;
    public float translateX;
    public float translateY;
    public int alpha;

    /**
     * Multiplied by scale in onTouch to place the rotation center.
     */
    public int viewWidth;
    public int viewHeight;

    public MyPathGifView(Context context) {
        super(context);
        initDefaults();
    }

    public MyPathGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();

        // Only this constructor creates the detector and touch listener; the one-argument
        // constructor leaves scaleDetector null.
        scaleDetector = new ScaleGestureDetector(context, new PathScaleListener());

        setOnTouchListener(this);
    }

    /** The defaults both constructors set: the initial transform and the outline's paint. */
    private void initDefaults() {
        //初始化控件参数
        scale = 0.4f;
        // Starting values that the first onTouch applies: 0.4 scale, fully opaque, no rotation and
        // no offset.
        alpha = 255;
        rotation = 0;
        translateX = 0f;
        translateY = 0f;

        //创建外边框的画笔
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(5);
        strokePaint.setColor(Color.WHITE);
    }

    @Override
    public void onDraw(Canvas canvas) {


        // The outline is drawn with the clip still active, so only the inner half of its 5-pixel
        // stroke shows.
        Path clipPath = new Path();
        // The clip follows the canvas's current clip bounds, so the rounded corners track whatever
        // area is being drawn.
        Rect clipRect = canvas.getClipBounds();
        // 圆角矩形路径
        clipPath.addRoundRect(new RectF(clipRect), cornerRadius, cornerRadius, Path.Direction.CW);
        //裁剪画布成圆角矩形
        canvas.clipPath(clipPath);


        //画上去
        super.onDraw(canvas);

        //画外框
        canvas.drawPath(clipPath, strokePaint);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector runs first, so a pinch in this event has already changed scale before the
        // matrix is rebuilt.
        scaleDetector.onTouchEvent(event);

        // centerX is taken from the width and centerY from the height.
        float centerX = (float)viewWidth * scale / 2;
        float centerY = (float)viewHeight * scale / 2;

        matrix.reset();
        // Order matters: scale about the origin, rotate about the center of the scaled size, then
        // move so translateX and translateY mark that center. With viewWidth 400 and scale 0.4,
        // centerX is 80.
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation, centerX, centerY);
        matrix.postTranslate(translateX-centerX, translateY-centerY);
        ImageView image = (ImageView) v;
        image.setImageMatrix(matrix);
        image.setAlpha(alpha);

        return true;
    }

    public class PathScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            float scaleFactor = scaleGestureDetector.getScaleFactor();
            scale *= scaleFactor;
            // Clamps the running product: at scale 8, a factor of 1.5 gives 12, which is stored as
            // 10.
            scale = Math.max(0.1f, Math.min(scale, 10.0f));


            // Returning true tells the detector the factor was consumed, so the next factor is
            // measured from this point.
            return true;
        }
    }
}
