/*
 * Draws a horizontal slider: the track is gradient-filled left of a round thumb and tiled with a
 * bitmap pattern to its right, and touch moves the thumb. onSizeChanged derives the thumb size,
 * bar height and track geometry from the view size, so drawing and touch handling rely on it
 * having run. The slider position is held only in thumbX.
 */
package layout.maker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elrirel.R;

import analytics.AnalyticsTracker;

import app.util2.AppUtils;

public class ScaleBar extends View
{
    /********************** Drag state */
    public static int dragState = 0;

    /********************** Dimensions */
    public int barHeight = 3;
    /**
     * Both dimensions start at 3 pixels and are replaced by setHeight or onSizeChanged.
     */
    public int thumbSize = 3;
    /**
     * Starts from thumbSize's initial 3; onSizeChanged moves it to the middle of the track.
     */
    public int thumbX = thumbSize;
    public int trackLeft;
    public int trackTop;
    public int trackLength;

    /********************** Paints */
    public Paint thumbPaint = new Paint();

    /********************** Constructor */
    public ScaleBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // dragState is static, so constructing any ScaleBar resets it for all of them.
        dragState = 0;
        invalidate();
    }

    /** Interfaces used to communicate with other
     * components */

    public interface ColorChangerListener
    {
    }

    /********************** Accessors */

    public void setOnColorChangerListener(ColorChangerListener colorChangerListener)
    {
    }


    public void setHeight(int height)
    {
        // Sets both to half the given height, so 40 gives 20; a later onSizeChanged overwrites
        // both.
        barHeight = thumbSize = height / 2;
    }

    /********************** Drawing Methods */
    private RectF getThumbRect()
    {
        return new RectF(
                thumbX - thumbSize / 3, trackTop - thumbSize / 5,
                thumbX + thumbSize / 3, trackTop + barHeight + thumbSize / 5);
    }
    public final void drawGradientBar(Canvas canvas)
    {
        Paint paint = new Paint();
        int[] mColors = new int[]{
                0xffff0000,
                0xffff00ff,
                0xff0000ff,
                0xff00ffff,
                0xff00ff00,
                0xffffff00,
                0xffff0000

        };
        // The gradient spans the full track length, so each color stays at a fixed x, and moving
        // the thumb only reveals or hides it.
        Shader gradient = new LinearGradient(trackLeft, 0, trackLeft + trackLength, 0, mColors, null, Shader.TileMode.MIRROR);
        paint.setShader(gradient);
        // The corner radius is half the bar height in integer math, giving rounded ends: a
        // 12-pixel bar has radius 6.
        canvas.drawRoundRect(new RectF(trackLeft, trackTop, thumbX, trackTop + barHeight), barHeight / 2, barHeight / 2, paint);

        // The pattern bitmap is decoded on every draw and repeated in both directions over the
        // part right of the thumb.
        Bitmap transBmp = BitmapFactory.decodeResource(getResources(), R.drawable.transparent_pixel);
        BitmapShader sticker = new BitmapShader(transBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        paint.setShader(sticker);
        canvas.drawRoundRect(new RectF(thumbX, trackTop, trackLeft+trackLength, trackTop + barHeight), barHeight / 2, barHeight / 2, paint);

    }

    public final void drawThumb(Canvas canvas)
    {
        thumbPaint.setColor(getResources().getColor(R.color.subscribe_item_selected_bg));
        thumbPaint.setAntiAlias(true);
        // The diameter is thumbSize, centered on the bar's vertical middle.
        canvas.drawCircle(thumbX,trackTop + barHeight / 2,thumbSize / 2,thumbPaint);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // Both states draw the same thing.
        switch (dragState)
        {
            case 0:
                drawGradientBar(canvas);
                drawThumb(canvas);
                break;
            case 1:
                drawGradientBar(canvas);
                drawThumb(canvas);
                break;
        }
        super.onDraw(canvas);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Reports each press through AnalyticsTracker before jumping the thumb to the
                // touch.
                AnalyticsTracker.INSTANCE.sendUiAction("调整大小", "橡皮擦");
                thumbX = (int) event.getX();
                // Clamps to the track: if thumbSize is 45 and trackLength 910, the thumb stays
                // between 45 and 955.
                if (thumbX <= thumbSize) {
                    thumbX = thumbSize;
                }
                if (thumbX >= thumbSize + trackLength) {
                    thumbX = thumbSize + trackLength;
                }

                dragState = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                thumbX = (int) event.getX();
                if (thumbX <= thumbSize) {
                    thumbX = thumbSize;
                }
                if (thumbX >= thumbSize + trackLength) {
                    thumbX = thumbSize + trackLength;
                }
                break;
        }
        // Every action, ACTION_UP included, invalidates; returning true keeps the gesture's MOVE
        // events coming.
        invalidate();

        return true;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        thumbSize = AppUtils.dpToPxWithContext(15,getContext());
        barHeight = AppUtils.dpToPxWithContext(4,getContext());

        // Leaves a thumbSize margin on each side: a 1000-pixel view with thumbSize 45 gives
        // trackLength 910 and a starting thumbX of 500.
        trackLength = w - thumbSize * 2;
        trackLeft = thumbSize;
        // Centers the bar vertically in the view.
        trackTop = h / 2 - barHeight / 2;
        thumbX = trackLeft + trackLength / 2;

        super.onSizeChanged(w, h, oldw, oldh);
    }

}
