/*
 * Draws an opacity slider for one colour: the track is a tiled bitmap with a gradient from fully
 * transparent to that colour painted over it, and a round thumb marks the choice. Geometry and
 * touch handling follow ColorPickerSeekBar. onSizeChanged lays out the track, touches clamp the
 * thumb to it, and the listener gets onColorChanged while dragging and onColorSelected on release.
 * setmColor swaps the colour and can re-report the one under the thumb.
 */
package layout.maker;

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

	public int trackLeft, trackTop, trackWidth, trackHeight = 3,
			thumbSize = 3, thumbX = 3;

	public Paint paint = new Paint();

	/**
	 * Opaque end of the track and of the colours this slider reports; it is set through setmColor.
	 */
	public int color = Color.BLACK;

	public static final float[] gradientStops =
	{ 0.f, 1.0f };

	public ColorPickerView.OnColorChangedListener listener;

	/**
	 * Static, so it is shared by every instance and reset by each constructor.
	 */
	public static int touchState = 0;

	public float fraction(float value, float min, float max)
	{
		return (value - min) / (max - min);
	}

	public int colorForPosition(float position)
	{
		// Rebuilt on each call from the current color, so a colour set by setmColor applies to the
		// next lookup.
		int[] colors = new int[]
				{ Color.TRANSPARENT, color };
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
					// With two stops, any position in (0, 1) blends from transparent toward color
					// by the position itself. Positions at or below 0 give transparent, and only a
					// NaN position reaches the white fallback.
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
		float a1 = Color.alpha(color1);
		float r1 = Color.red(color1);
		float g1 = Color.green(color1);
		float b1 = Color.blue(color1);
		float a2 = Color.alpha(color2);
		float r2 = Color.red(color2);
		float g2 = Color.green(color2);
		float b2 = Color.blue(color2);

		// Alpha is blended like the other channels. For example, transparent to 0xFF336699 at 0.5
		// gives alpha 127.5 + 0.5 = 128 and red 25.5 + 0.5 = 26.
		int a = (int) (a1 + ((a2 - a1) * f + 0.5));
		int r = (int) (r1 + ((r2 - r1) * f + 0.5));
		int g = (int) (g1 + ((g2 - g1) * f + 0.5));
		int b = (int) (b1 + ((b2 - b1) * f + 0.5));
		return Color.argb(a, r, g, b);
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
		// The bitmap is decoded on every draw and tiled in both directions to fill the track.
		Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.transparent_pixel);
		BitmapShader mBitmapShader = new BitmapShader(backgroundBitmap,
				Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);// 设置位图着色器
		paint.setShader(mBitmapShader);// 用画笔设置位图着色器
		RectF bgRect = new RectF(trackLeft, trackTop, trackLeft + trackWidth,
				trackTop + trackHeight);// 绘制范围矩形
        canvas.drawRoundRect(bgRect, trackHeight / 2, trackHeight / 2, paint);// 绘制出矩形
        
		int[] colors = new int[]
		{ 0x00000000, color };
		// setShader replaces the bitmap shader on the same paint. The gradient's transparent left
		// end lets the tiled background show through the second rounded rect.
		paint.setShader(new LinearGradient(trackLeft, 0, trackLeft + trackWidth,
				0, colors, null, Shader.TileMode.MIRROR));
		RectF pLeftRect = new RectF(trackLeft, trackTop, trackLeft + trackWidth,
				trackTop + trackHeight);
		canvas.drawRoundRect(pLeftRect, trackHeight / 2, trackHeight / 2, paint);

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

		// Same layout as the hue slider; the thumb starts at the right end, where the reported
		// colour is the fully opaque color.
		thumbSize = AppUtils.dpToPxWithContext(15, getContext());
		trackHeight = AppUtils.dpToPxWithContext(4, getContext());
		trackWidth = w - thumbSize * 2;
		trackLeft = thumbSize;
		trackTop = h / 2 - trackHeight / 2;

		thumbX = thumbSize + trackWidth;

		super.onSizeChanged(w, h, ow, oh);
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
				// Fraction along the track; at the right end it is 1, which returns color
				// unchanged.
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

	public ColorTransparentSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		touchState = 0;
		invalidate();
	}

	public void setHeight(int height)
	{
		// Halves the height for both values; the next onSizeChanged overwrites them.
		trackHeight = height / 2;
		thumbSize = height / 2;

	}

	public void setmListener(ColorPickerView.OnColorChangedListener listener)
	{
		this.listener = listener;
	}
	
	public void setOnColorChangerListener(OnColorChangeListener listener){
		
	}


	/**
	 * Redraws the track with the new colour. With isNotify, it reports the colour under the
	 * current thumb through onColorChanged, for example the full colour when the thumb is still at
	 * the right end.
	 */
	public void setmColor(int color ,boolean isNotify)
	{
		this.color = color;
		invalidate();
		if(isNotify){
			if (listener != null)
			{
				listener.onColorChanged(colorForPosition((float) (thumbX - trackLeft)
						/ (float) (trackWidth)));
			}
		}
	}

	public interface OnColorChangeListener
	{

	}

}
