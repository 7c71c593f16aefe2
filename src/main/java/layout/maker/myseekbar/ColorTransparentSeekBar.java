/*
 * Draws a horizontal slider that picks how transparent one color is. The track is a tiled bitmap
 * with a gradient laid over it, running from fully transparent to endColor, and a round thumb sits
 * on top. onSizeChanged lays out the track and parks the thumb at the right end, and onTouchEvent
 * drags the thumb and clamps it to the track. colorAt turns the thumb's fraction along the track
 * into a color whose alpha follows that fraction and whose RGB comes from endColor. The color goes
 * to a ColorPickerView.OnColorChangedListener as a changed color while dragging and as a selected
 * color on release, and setmColor and setmColorEnd send it again after the end color changes.
 */
package layout.maker.myseekbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elrirel.R;
import com.elrirel.utils.ColorPickerView;

import app.util2.AppUtils;

public class ColorTransparentSeekBar extends View
{
    /**
     * Positions of the two gradient colors along the track; colorAt walks them in order, so they
     * must stay ascending and match the two-entry color arrays built in drawTrack and colorAt.
     */
    public static final float[] gradientStops = { 0, 1 };

    /**
     * Static, so one value is shared by every instance and reset to 0 by each constructor; onDraw
     * paints only while it is 0, or 1 as set on touch down.
     */
    public static int touchState;
    public int barWidth;
    public int barLeft;
    public int barHeight = 3;
    public int barTop;
    public float progress;
    public int thumbRadius = 3;
    public int thumbX = 3;
    public Paint paint = new Paint();


    /**
     * 渐变
     */
    public int endColor = Color.BLACK;

    public interface ColorChangeListener{
    }

    public ColorTransparentSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchState = 0;
        invalidate();
    }

    private RectF getThumbRect() {
        return new RectF(thumbX - thumbRadius / 3, barTop - thumbRadius / 5,
                thumbX + thumbRadius / 3, barTop + barHeight + thumbRadius / 5);
    }

    public final void drawTrack(Canvas canvas) {
        //绘制半透明条
        Paint mPaint = new Paint();
        // The resource bitmap is tiled in both directions under the gradient, so wherever the
        // gradient's alpha is low the tiles show through.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.transparent_pixel);
        BitmapShader bitmapShader= new BitmapShader(bitmap,Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
        mPaint.setShader(bitmapShader);
        RectF trackRect = new RectF(barLeft, barTop, barLeft + barWidth, barTop + barHeight);
        canvas.drawRoundRect(trackRect, barHeight / 2, barHeight / 2, mPaint);

        //绘制线性渐变色
        int[] LGcolors = {0x00000000, endColor};
        // The gradient spans exactly barLeft to barLeft + barWidth, the same range the touch code
        // maps to 0..1, so the drawn alpha under the thumb lines up with what colorAt reports;
        // MIRROR only matters outside that span.
        LinearGradient linearGradient = new LinearGradient(barLeft, 0, barLeft+barWidth, 0, LGcolors, null, Shader.TileMode.MIRROR );
        mPaint.setShader(linearGradient);
        RectF trackRectGradient = new RectF(barLeft, barTop, barLeft + barWidth, barTop + barHeight);
        canvas.drawRoundRect(trackRectGradient, barHeight / 2, barHeight / 2, mPaint);
    }

    public final void drawThumb(Canvas canvas) {
        paint.setColor(getResources().getColor(R.color.subscribe_item_selected_bg));
        paint.setAntiAlias(true);
        // The circle's radius is half of thumbRadius, and the track is inset by the full
        // thumbRadius on each side, so the thumb stays inside the view at both ends.
        canvas.drawCircle(thumbX, barTop + barHeight / 2, thumbRadius / 2, paint);
    }


    /**
     * Maps value linearly from [min, max] onto [0, 1]; colorAt only calls it with the distinct
     * stops 0 and 1.
     */
    public float normalize(float value, float min, float max) {
        return (value - min) / (max-min);
    }


    /**
     * 根据argb三个数值进行颜色模拟计算
     */
    public int colorAt(float position) {
        int[] colors = {0x00000000, endColor};
        // Checked first so that a fraction of 1 or more returns endColor unchanged, keeping its
        // own alpha rather than the 255 blendColor would compute.
        if (position >= 1.0f) {
            return colors[colors.length - 1];
        }

        // Finds the first stop at or beyond position and blends across the segment that ends
        // there; at or below 0 the first stop matches and transparent black is returned. Example:
        // 0.5 is not <= 0 but is <= 1, so it normalizes to 0.5 and blendColor gives alpha 127 with
        // endColor's RGB.
        for (int i = 0; i < gradientStops.length; i++) {
            if (position <= gradientStops[i]) {
                return i == 0 ? colors[0]
                        : blendColor(colors[i - 1], colors[i],
                        normalize(position, gradientStops[i - 1], gradientStops[i]));
            }
        }
        // Only reached when position fails every comparison, as a NaN fraction does.
        return Color.WHITE;
    }

    // alpha follows the ratio, rgb is taken from color2
    public int blendColor(int color1, int color2, float ratio) {
        int ca1 = Color.alpha(color1);
        int cr1 = Color.red(color1);
        int cb1 = Color.blue(color1);
        int cg1 = Color.green(color1);

        int ca2 = Color.alpha(color2);
        int cr2 = Color.red(color2);
        int cb2 = Color.blue(color2);
        int cg2 = Color.green(color2);

        // The int cast truncates, so ratio 0.5 gives alpha 127 and any ratio below 1/255 gives 0.
        return Color.argb((int) (ratio * 255.0f), cr2, cg2, cb2);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Both known states draw the same way; any other touchState value leaves the view blank.
        switch (touchState) {
            case 0:
                drawTrack(canvas);
                drawThumb(canvas);
                break;
            case 1:
                drawTrack(canvas);
                drawThumb(canvas);
                break;
            default:
                break;
        }
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Thumb radius and bar height are reset from fixed dp values on every resize, so values
        // set through setHeight do not survive layout.
        thumbRadius = AppUtils.dpToPxWithContext(15, getContext());
        barHeight = AppUtils.dpToPxWithContext(4, getContext());
        barWidth = w - (thumbRadius * 2);
        barLeft = thumbRadius;
        barTop = (h / 2) - (barHeight / 2);
        // Puts the thumb at the right end without reading progress. Example: if thumbRadius comes
        // to 45 and w is 300, the track spans x 45 to 255 and the thumb starts at 255.
        thumbX = thumbRadius + barWidth;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener!=null){
                    listener.onTouchStart();
                }
                // The thumb jumps to the touch point, clamped to the track ends; no color is
                // reported until the finger moves or lifts.
                thumbX = (int) event.getX();
                if (thumbX <= thumbRadius){
                    thumbX = thumbRadius;
                }
                if (thumbX >= thumbRadius + barWidth){
                    thumbX = thumbRadius + barWidth;
                }
                touchState = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                thumbX = (int) event.getX();
                if (thumbX <= thumbRadius){
                    thumbX = thumbRadius;
                }
                if (thumbX >= thumbRadius + barWidth){
                    thumbX = thumbRadius + barWidth;
                }

                if (listener!=null){
                    // The thumb's fraction along the track sets the color. With barLeft 45,
                    // barWidth 210 and thumbX 150 it is 105 / 210 = 0.5, which is reported as
                    // alpha 127.
                    listener.onColorChanged(colorAt((float) (thumbX - barLeft) / barWidth));
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (listener!=null){
                    // Reports the final color from the already clamped thumb position; touch never
                    // updates the progress field.
                    listener.onColorSelected(colorAt((float) (thumbX - barLeft) / barWidth));
                }
                break;
            default:
                break;
        }

        invalidate();
        // Returning true for every action, down included, keeps the rest of the gesture coming to
        // this view.
        return true;
    }

    public void setHeight(int height) {
        thumbRadius = barHeight = height / 2;
    }

    public void setOnColorChangerListener(ColorChangeListener listener) {

    }

    public void setProgress(float progress) {
        this.progress = progress;

        // Not clamped, and onSizeChanged later overwrites thumbX with the right end, so this only
        // holds once the view has been laid out.
        thumbX = barLeft + (int) (barWidth * progress);
        invalidate();
    }

    public void setmColor(int color,boolean change){
        this.endColor = color;
        invalidate();//绘制
        // The color is worked out again from the thumb position, so the new endColor changes the
        // reported value; with change false the view only redraws.
        if (change && listener!=null){
            float progress = (float) (thumbX - barLeft) / barWidth;
            listener.onColorChanged(colorAt(progress));
        }
    }

    /**
     * 初始化渐变色
     */
    public void setmColorEnd(int color){
        this.endColor = color;
        invalidate();//绘制
        // Unlike setmColor, this always notifies when a listener is set, and it reports a
        // selection rather than a change.
        if (listener!=null){
            float progress = (float) (thumbX - barLeft) / barWidth;
            listener.onColorSelected(colorAt(progress));
        }
    }


    public ColorPickerView.OnColorChangedListener listener;
    public void setmListener(ColorPickerView.OnColorChangedListener changedListener){
        this.listener = changedListener;
    }
}
