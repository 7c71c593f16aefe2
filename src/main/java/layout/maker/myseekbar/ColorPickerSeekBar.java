/*
 * Draws a horizontal rainbow bar with a round thumb and turns the thumb position into a colour.
 * onSizeChanged lays out the bar with a margin of one thumb width on each side; touches move the
 * thumb within the bar and report the colour at its fraction through listener, both while moving
 * and on release. colorAt maps a fraction to a colour by blending the two neighbouring stops, and
 * positionOf works the other way, finding the point on the stop-to-stop segments in RGB space
 * nearest to a colour so that setThumbByColor can place the thumb.
 */
package layout.maker.myseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.elrirel.R;
import com.elrirel.utils.ColorPickerView;

import app.util2.AppUtils;

/**
 * 虹谱颜色选择滑动条
 */
public class ColorPickerSeekBar extends View {

    /**
     * Static, so it is shared by every instance; both of its values draw the same bar and thumb.
     */
    public static int touchState = 0; // 0:nothing, 1:thumb,

    public int barWidth, barHeight = 3, barLeft, barTop;

    public int thumbX = 3, thumbWidth = 3;

    public Paint paint = new Paint();

    public ColorPickerView.OnColorChangedListener listener;

    /**
     * Fractions along the bar where each entry of colors sits; both arrays must have the same
     * length, since colorAt and positionOf index them together.
     */
    public static final float[] stopPositions = {0.0f, 0.10f, 0.25f, 0.40f, 0.55f,
            0.70f, 0.85f, 1f};

    /**
     * The first and last entries are the same red, so both ends of the bar show red.
     */
    public int[] colors = {0xffff0000,
            0xfff4a460,
            0xffffff00,
            0xff66cd00,
            0xff87cefa,
            0xff0000ff,
            0xff912cee,
            0xffff0000
    };

    public ColorPickerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchState = 0;
        invalidate();
    }

    private RectF getThumbRect() {
        return new RectF(thumbX - thumbWidth / 3, barTop - thumbWidth / 5,
                thumbX + thumbWidth / 3, barTop + barHeight + thumbWidth / 5);
    }

    public final void drawBar(Canvas canvas) {
        Paint paint1 = new Paint();
        // The gradient spans exactly the bar, so its stops line up with the fractions that colorAt
        // uses.
        paint1.setShader(new LinearGradient(barLeft, 0, barLeft + barWidth, 0,
                colors, stopPositions, Shader.TileMode.MIRROR));
        canvas.drawRoundRect(new RectF(barLeft, barTop, barLeft + barWidth,
                barTop + barHeight), barHeight / 2, barHeight / 2, paint1);
    }

    public final void drawThumb(Canvas canvas) {
        paint.setColor(getResources().getColor(R.color.subscribe_item_selected_bg));
        paint.setAntiAlias(true);
        // The thumb is a circle of diameter thumbWidth, centred vertically on the bar.
        canvas.drawCircle(thumbX, barTop+barHeight/2, thumbWidth / 2, paint);
    }

    /**
     * 根据最大值和最小值，求小于或者等于value的百分比
     *
     * @param value 要计算百分比的值
     * @param min   最小范围
     * @param max   最大范围
     * @return 小于或者等于value的百分比
     */
    public float fractionOf(float value, float min, float max) {
        return (value - min) / (max - min);
    }

    /**
     * 根据最大值和最小值的百分比计算对应的值
     *
     * @param fraction 最大值和最小值的百分比
     * @param start    最小值
     * @param end      最大值
     * @return 该百分比下的值
     */
    public float lerp(float fraction, float start, float end) {
        return fraction * (end - start) + start;
    }

    /**
     * 根据某一百分比获得对应的颜色
     *
     * @param fraction 计算出来的百分比
     * @return 该百分比下的值
     */
    public int colorAt(float fraction) {
        // A fraction at or past 1 gives the last colour and one at or below 0 gives the first;
        // NaN, as from a zero barWidth, matches no stop and falls through to white. Example: 0.3
        // first fits under stop 0.40, so colors[2] and colors[3] are blended at (0.3 - 0.25) /
        // 0.15 ≈ 0.33.
        if (fraction >= 1) {
            return colors[colors.length - 1];
        }
        for (int i = 0; i < stopPositions.length; i++) {
            if (fraction <= stopPositions[i]) {
                if (i == 0) {
                    return colors[0];
                } else {
                    return blendColors(colors[i - 1], colors[i],
                            fractionOf(fraction, stopPositions[i - 1],
                                    stopPositions[i]));
                }
            }
        }
        return Color.WHITE;

    }

    /**
     * 根据传递进来的两个颜色值和fractionOf函数算出来的百分比值，计算对应的颜色值
     *
     * @param color0 起始颜色
     * @param color1 结束颜色
     * @param ratio  百分比
     * @return 颜色值
     */
    public int blendColors(int color0, int color1, float ratio) {
        int a0 = Color.red(color0);
        int a1 = Color.blue(color0);
        int a2 = Color.green(color0);
        int b0 = Color.red(color1);
        int b1 = Color.blue(color1);
        int b2 = Color.green(color1);

        // Each channel is interpolated and rounded to nearest by adding 0.5 before the int cast;
        // alpha is always 255.
        int r = (int) (a0 + ((b0 - a0) * ratio + 0.5));
        int g = (int) (a2 + ((b2 - a2) * ratio + 0.5));
        int b = (int) (a1 + ((b1 - a1) * ratio + 0.5));

        return Color.argb(255, r, g, b);
    }

    //通过给定颜色计算thumb位置坐标0-1.0,
    public float positionOf(int color) {
        float position = 1;
        float nearest = Float.MAX_VALUE;
        // Each adjacent pair of stops is treated as a segment in RGB space, the colour is
        // projected onto it, and the squared distance to the projected point picks the winner.
        // Ties go to the later segment because of <=, so pure red, which matches both ends, maps
        // to 1 rather than 0.
        for (int i = 1; i < colors.length; i++) {
            float ratio = projectionOf(colors[i - 1], colors[i], color);
            int blended = blendColors(colors[i - 1], colors[i], ratio);
            float dr = Color.red(blended) - Color.red(color);
            float dg = Color.green(blended) - Color.green(color);
            float db = Color.blue(blended) - Color.blue(color);
            float distance = dr * dr + dg * dg + db * db;
            if (distance <= nearest) {
                nearest = distance;
                position = lerp(ratio, stopPositions[i - 1], stopPositions[i]);
            }
        }
        Log.d("getRadioResult", "____:" + position);
        return position;
    }

    private float projectionOf(int color0, int color1, int color) {
        float dr = Color.red(color1) - Color.red(color0);
        float dg = Color.green(color1) - Color.green(color0);
        float db = Color.blue(color1) - Color.blue(color0);
        float length = dr * dr + dg * dg + db * db;
        // Identical neighbouring colours give a zero-length segment; returning 0 avoids a division
        // by zero.
        if (length == 0) {
            return 0;
        }
        float t = ((Color.red(color) - Color.red(color0)) * dr
                + (Color.green(color) - Color.green(color0)) * dg
                + (Color.blue(color) - Color.blue(color0)) * db) / length;
        // Clamped so the projected point stays between the two stops.
        return Math.max(0f, Math.min(1f, t));
    }

    public void onDraw(Canvas canvas) {
        switch (touchState) {
            case 0:
                drawBar(canvas);
                drawThumb(canvas);
                break;
            case 1:
                drawBar(canvas);
                drawThumb(canvas);
                break;
        }
        super.onDraw(canvas);
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        thumbWidth = AppUtils.dpToPxWithContext(15,getContext());
        barHeight = AppUtils.dpToPxWithContext(4,getContext());
        // Example: w 300 and thumbWidth 45 give barWidth 210 and barLeft 45, leaving room for the
        // thumb circle at both ends; the thumb starts at the right end, 255.
        barWidth = w - thumbWidth * 2;
        barLeft = thumbWidth;
        barTop = h/2 - barHeight/2;
        thumbX = barLeft+barWidth;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onTouchStart();
                }
                // Clamped to barLeft..barLeft+barWidth (thumbWidth equals barLeft after layout),
                // so the fraction passed to colorAt stays within 0..1.
                thumbX = (int) event.getX();
                if(thumbX <= thumbWidth){
                    thumbX = thumbWidth;
                }
                if (thumbX >= thumbWidth + barWidth) {
                    thumbX = thumbWidth + barWidth;
                }
                touchState = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                thumbX = (int) event.getX();
                if(thumbX <= thumbWidth){
                    thumbX = thumbWidth;
                }
                if (thumbX >= thumbWidth + barWidth) {
                    thumbX = thumbWidth + barWidth;
                }
                if (listener != null) {
                    listener.onColorChanged(colorAt((float) (thumbX - barLeft)/barWidth));
                }
                invalidate();
                // MOVE returns after its own invalidate; the other actions reach the shared
                // invalidate below.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                //释放
                if (listener != null) {
                    // Release reports the last thumb position, not the x of the up event.
                    listener.onColorSelected(colorAt((float) (thumbX - barLeft)/barWidth));
                }
                break;
        }
        invalidate();
        return true;
    }

    public void setmListener(ColorPickerView.OnColorChangedListener mListener) {
        this.listener = mListener;
    }

    public void setHeight(int height) {
        // onSizeChanged overwrites both values, so these last only until the next size change.
        barHeight = height / 2;
        thumbWidth = barHeight;
    }

    public void setThumbByColor(int color) {
        // Needs layout first: before onSizeChanged, barWidth and barLeft are 0, which leaves the
        // thumb at x 0.
        float position = positionOf(color);
        thumbX = barLeft + (int) (barWidth*position);
        invalidate();
    }
}
