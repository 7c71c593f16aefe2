/*
 * Draws a horizontal hue slider. onSizeChanged lays out a rounded track inset by one thumb size on
 * each side, onDraw paints a gradient track with a round thumb on top, and touches move the thumb
 * along the track. The thumb's offset becomes a 0–1 fraction, which is mapped to a colour by
 * blending the two nearest stops and sent to the listener while dragging and on release.
 * setThumbByColor maps a colour back to a thumb position.
 */
package layout.maker;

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

public class ColorPickerSeekBar extends View
{

	/**
	 * Pixel geometry; the starting value 3 lasts only until onSizeChanged or setHeight sets it.
	 */
	public int trackLeft, trackTop, trackWidth, trackHeight = 3,
			thumbSize = 3, thumbX = 3;

	public Paint paint = new Paint();

	/**
	 * Paired by index with gradientStops: colors[i] sits at gradientStops[i], so both arrays must
	 * keep the same length.
	 */
	public int[] colors = new int[] { Color.RED, 0xFFF4A460, Color.YELLOW,
			0xFF66CD00, 0xFF87CEFA, Color.BLUE, 0xFF912CEE, Color.RED, };

	public static final float[] gradientStops =
	{ 0.f, 0.10f, 0.25f, 0.40f, 0.55f, 0.70f, 0.85f, 1.0f };

	public ColorPickerView.OnColorChangedListener listener;

	/**
	 * Static, so every instance shares one touch state and each constructor resets it.
	 */
	public static int touchState = 0;

	public float fraction(float value, float min, float max)
	{
		return (value - min) / (max - min);
	}

	/**
	 * Inverse of fraction: 0.5 between 0.25 and 0.40 gives 0.325.
	 */
	public float lerp(float fraction, float min, float max)
	{
		return fraction * (max - min) + min;
	}

	/**
	 * Finds the first stop at or above the position and blends its colour with the previous one.
	 * For example, 0.30 stops at 0.40 and blends yellow toward 0xFF66CD00 by (0.30 − 0.25) / 0.15
	 * = 0.333. Positions at or below 0 return the first colour, and because the last stop is 1.0
	 * only a NaN position reaches the white fallback.
	 */
	public int colorForPosition(float position)
	{
		if (position >= 1)
		{
			return colors[colors.length - 1];
		}
		for (int i = 0; i < gradientStops.length; i++)
		{
			float stop = gradientStops[i];
			if (position <= stop)
			{
				if (i == 0)
				{
					return colors[0];
				}
				else
				{
					int before = colors[i - 1];
					int after = colors[i];
					float beforeStop = gradientStops[i - 1];
					float afterStop = stop;
					float f = fraction(position, beforeStop, afterStop);
					return blendColors(before, after, f);
				}
			}
		}
		// handle the error case elegantly
		return Color.WHITE;
	}

	// Blend two colors by a fraction, where f is in the range 0 - 1 inclusive
	public int blendColors(int color1, int color2, float f)
	{
		float r1 = Color.red(color1);
		float g1 = Color.green(color1);
		float b1 = Color.blue(color1);

		float r2 = Color.red(color2);
		float g2 = Color.green(color2);
		float b2 = Color.blue(color2);

		// Adding 0.5 before the int cast rounds to nearest: red going from 255 toward 102 at f =
		// 0.333 gives 255 − 50.45 = 204.55, truncated to 204. Alpha is always set to opaque.
		int r = (int) (r1 + ((r2 - r1) * f + 0.5));
		int g = (int) (g1 + ((g2 - g1) * f + 0.5));
		int b = (int) (b1 + ((b2 - b1) * f + 0.5));
		return Color.argb(0xFF, r, g, b);
	}

	/**
	 * Compares packed ARGB values as signed ints and takes the first colour whose value is at or
	 * below the given one. It then places the result between that colour's stop and the previous
	 * stop using ratioBetweenColors and lerp.
	 */
	public float positionForColor(int color)
	{
		if (color <= colors[colors.length - 1])
		{
			return 1;
		}
		for (int i = 0; i < colors.length; i++)
		{
			int c = colors[i];
			if (color >= c)
			{
				if (i == 0)
				{
					return gradientStops[0];
				}
				else
				{
					int before = colors[i - 1];
					int after = c;
					float beforeStop = gradientStops[i - 1];
					float afterStop = gradientStops[i];
					float f = ratioBetweenColors(before, after, color);
					float res = lerp(f, beforeStop, afterStop);
					Log.d("getRadioResult", "____:" + res);
					return res;
				}
			}
		}
		// handle the error case elegantly
		return -1;
	}

	/**
	 * Averages the per-channel ratios of red, green and blue; a channel that is equal in both
	 * colours is left out of the average.
	 */
	public float ratioBetweenColors(int beforeColor, int afterColor,
			int currentColor)
	{
		float r1 = Color.red(beforeColor);
		float g1 = Color.green(beforeColor);
		float b1 = Color.blue(beforeColor);
		float r2 = Color.red(afterColor);
		float g2 = Color.green(afterColor);
		float b2 = Color.blue(afterColor);
		float r3 = Color.red(currentColor);
		float g3 = Color.green(currentColor);
		float b3 = Color.blue(currentColor);
		float a = (r3 - r1) / (r2 - r1);
		float b = (b3 - b1) / (b2 - b1);
		float c = (g3 - g1) / (g2 - g1);
		Log.d("getRadio", "a:" + a + "__b:" + b + "__c:" + c);
		float sum = 0;
		int count = 0;
		// A channel that is equal in both colours gave a 0/0 or x/0 float above, so it is skipped.
		// For example, yellow to 0xFF66CD00 with current (204, 238, 0) averages red 0.333 and
		// green 0.34 to 0.337, with blue left out.
		if (r2 != r1) {
			sum += a;
			count++;
		}
		if (b2 != b1) {
			sum += b;
			count++;
		}
		if (g2 != g1) {
			sum += c;
			count++;
		}
		return count == 0 ? 0 : sum / count;
	}

	private RectF getThumbRect()
	{
		RectF rectF = new RectF(thumbX - thumbSize / 3, trackTop - thumbSize
				/ 5, thumbX + thumbSize / 3, trackTop + trackHeight + thumbSize
				/ 5);
		return rectF;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		switch (touchState)
		{
		case 0:
			drawTrack(canvas);
			drawThumb(canvas);
			break;
		case 1:
			drawTrack(canvas);
			drawThumb(canvas);
			break;
		}
		super.onDraw(canvas);
	}

	public final void drawTrack(Canvas canvas)
	{
		Paint paint = new Paint();
		// Null positions spread the colours evenly across the track width.
		paint.setShader(new LinearGradient(trackLeft, 0, trackLeft + trackWidth,
				0, colors, null, Shader.TileMode.MIRROR));
		RectF bgRect = new RectF(trackLeft, trackTop, trackLeft + trackWidth,
				trackTop + trackHeight);
		canvas.drawRoundRect(bgRect, trackHeight / 2, trackHeight / 2, paint);
	}

	public final void drawThumb(Canvas canvas)
	{
		paint.setColor(getResources().getColor(R.color.subscribe_item_selected_bg));

		paint.setAntiAlias(true);
		// Draw the circle thumb
		canvas.drawCircle(thumbX, trackTop + trackHeight / 2, thumbSize / 2,
				paint);
	}

	@Override
	public void onSizeChanged(int w, int h, int ow, int oh)
	{

		// Replaces the values set by setHeight. For example, w = 300 with a 45 px thumb gives
		// trackLeft 45 and trackWidth 210, and the thumb starts at x = 255, which is fraction 1.
		thumbSize = AppUtils.dpToPxWithContext(15, getContext());
		trackHeight = AppUtils.dpToPxWithContext(4, getContext());
		trackWidth = w - thumbSize * 2;
		trackLeft = thumbSize;
		trackTop = h / 2 - trackHeight / 2;

		thumbX = thumbSize + trackWidth;

		super.onSizeChanged(w, h, ow, oh);
	}

	public void setThumbByColor(int color)
	{
		float position = positionForColor(color);
		thumbX = (int) (trackWidth * position) + trackLeft;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			if (listener != null)
			{
				listener.onTouchStart();
			}
			// Clamped to thumbSize..thumbSize + trackWidth, which is the track span because
			// onSizeChanged sets trackLeft to thumbSize; e.g. x = 10 becomes 45.
			thumbX = (int) event.getX();
			if (thumbX <= thumbSize)
			{
				thumbX = thumbSize;
			}
			if (thumbX >= thumbSize + trackWidth)
			{
				thumbX = thumbSize + trackWidth;
			}
			touchState = 1;
			break;
		case MotionEvent.ACTION_MOVE:
			thumbX = (int) event.getX();
			if (thumbX <= thumbSize)
			{
				thumbX = thumbSize;
			}
			if (thumbX >= thumbSize + trackWidth)
			{
				thumbX = thumbSize + trackWidth;
			}
			if (listener != null)
			{
				// (thumbX − trackLeft) / trackWidth is the 0–1 fraction along the track; e.g.
				// thumbX 150 with trackLeft 45 and trackWidth 210 gives 0.5.
				listener.onColorChanged(colorForPosition((float) (thumbX - trackLeft)
						/ (float) (trackWidth)));
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (listener != null)
			{
				listener.onColorSelected(colorForPosition((float) (thumbX - trackLeft)
						/ (float) (trackWidth)));
			}
			break;
		}
		invalidate();
		return true;
	}

	public void setHeight(int height)
	{

		trackHeight = height / 2;
		thumbSize = height / 2;
	}

	public ColorPickerSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		touchState = 0;
		invalidate();
	}

	public void setmListener(ColorPickerView.OnColorChangedListener listener)
	{
		this.listener = listener;
	}

}
