/*
 * An editable gradient bar whose colour stops can be dragged along a horizontal track. stops and
 * stopPositions are parallel arrays, with positions in 0..1, and stopMap maps each ColorStop
 * instance to its position. A drag updates the map, and sortStops then rewrites both arrays in
 * position order. onSizeChanged sets the track geometry that xFromValue and valueFromX convert
 * through, and changeListener receives onBegin, onColorsChanged and onEnd around each edit.
 */
package layout.ae.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.util2.AppUtils;

public class GradientRangeSeekBar extends View {
	// 点选的起始x坐标
	public double lastX;
	public int thumbWidth; // 游标宽
	public int thumbHeight;
	public int trackWidth; // 背景长度
	public int trackLeft;
	public int trackTop; // 背景到上面
	public int barHeight; // 背景高
	public int thumbX; // 游标位置
	public int selectedIndex;
	public ColorStop[] stops;
	public ColorStop selectedStop;
	public ColorPickerView.OnColorChangedListener listener;

	/**
	 * ColorStop does not override equals, so entries are keyed by instance, and two stops with the
	 * same colour stay separate.
	 */
	public LinkedHashMap<ColorStop, Float> stopMap;
	public float[] stopPositions;
	public Paint paint;
	public ChangeListener changeListener;
	public Bitmap thumbBitmap;

	public GradientRangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		thumbX = thumbWidth;
		paint = new Paint();
		stopMap = new LinkedHashMap<ColorStop, Float>();

		stops = new ColorStop[] { new ColorStop(Color.WHITE),
				new ColorStop(Color.BLACK) };
		// -1 means no thumb is selected.
		selectedIndex = -1;
		thumbBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.color_slider3);
		thumbWidth = (int) (10 * AppUtils.getDensity());
		thumbHeight = (int) (6 * AppUtils.getDensity());

		refreshStops();

		this.invalidate();
	}

	public static class ColorStop {
		public int color;

		public ColorStop(int c) {
			this.color = c;
		}

	}

	/**
	 * onBegin and onEnd bracket a drag. refreshStops sends all three calls back to back.
	 */
	public interface ChangeListener {
		void onColorsChanged(int[] colors, float[] positions);

		void onBegin();

		void onEnd();
	};

	@Override
	public void onDraw(Canvas canvas) {
		if (stops != null) {
			drawGradient(canvas);
			drawThumbs(canvas);
		}
		super.onDraw(canvas);
	}

	/**
	 * LinearGradient needs as many positions as colours, so stops and stopPositions must keep
	 * equal lengths. MIRROR only affects pixels outside the track.
	 */
	public final void drawGradient(Canvas canvas) {
		Paint paint = new Paint();
		LinearGradient linearGradient = new LinearGradient(trackLeft, 0,
				trackLeft + trackWidth, 0, getStopColors(), stopPositions,
				Shader.TileMode.MIRROR);
		paint.setShader(linearGradient);
		canvas.drawRect(
				new RectF(trackLeft, trackTop, trackLeft + trackWidth, trackTop
						+ barHeight), paint);
	}

	/**
	 * Below the bar, each stop gets the thumb bitmap centred on its x, with a square of the stop's
	 * own colour under it. Index i of stops and of stopPositions must refer to the same stop.
	 */
	public final void drawThumbs(Canvas canvas) {
		for (int i = 0; i < stopPositions.length; i++) {
			float x = (float) xFromValue(stopPositions[i]);
			RectF rect = new RectF();
			rect.top = trackTop + barHeight;
			rect.bottom = rect.top + thumbHeight;
			rect.left = x - thumbWidth / 2;
			rect.right = rect.left + thumbWidth;
			canvas.drawBitmap(thumbBitmap, null, rect, null);
			RectF colorRect = new RectF();
			colorRect.top = rect.bottom;
			colorRect.bottom = colorRect.top + thumbWidth;
			colorRect.left = rect.left;
			colorRect.right = rect.right;
			Paint paint = new Paint();
			paint.setColor(stops[i].color);
			canvas.drawRect(colorRect, paint);
		}
	}

	public float lerp(float rate, float start, float end) {
		return rate * (end - start) + start;
	}

	public float colorRatio(int start, int end, int colorNum) {
		int colorAR = Color.red(start);
		int colorAB = Color.blue(start);
		int colorAG = Color.green(start);

		int colorBR = Color.red(end);
		int colorBB = Color.blue(end);
		int colorBG = Color.green(end);

		int colorCR = Color.red(colorNum);
		int colorCB = Color.blue(colorNum);
		int colorCG = Color.green(colorNum);

		// Averages the per-channel fraction of colorNum between start and end. A channel that is
		// equal in both is left out of the average, and alpha is ignored.
		float a = (colorCR - colorAR) / ((colorBR - colorAR) * 1f);
		float b = (colorCB - colorAB) / ((colorBB - colorAB) * 1f);
		float c = (colorCG - colorAG) / ((colorBG - colorAG) * 1f);
		Log.d("getRadio", "a:" + a + "__b:" + b + "__c:" + c);
		float sum = 0;
		int count = 0;
		if (colorBR != colorAR) {
			sum += a;
			count++;
		}
		if (colorBB != colorAB) {
			sum += b;
			count++;
		}
		if (colorBG != colorAG) {
			sum += c;
			count++;
		}
		return count == 0 ? 0 : sum / count;
	}

	/**
	 * The hit window extends thumbWidth to each side of a stop's x. The loop does not stop at the
	 * first hit, so overlapping thumbs resolve to the highest index.
	 */
	public final int findThumbAt(double x) {
		int selectedIndex = -1;
		for (int i = 0; i < stopPositions.length; i++) {
			// 只要点击到了，就设置点击到的游标
			if (x >= xFromValue(stopPositions[i]) - thumbWidth
					&& x <= xFromValue(stopPositions[i]) + thumbWidth) {
				selectedIndex = i;
			}
		}

		return selectedIndex;
	}

	@Override
	public void onSizeChanged(int width, int height, int oldWidth,
			int oldHeight) {
		barHeight = AppUtils.dpToPxWithContext(20, getContext());
		trackWidth = width - 2 * thumbWidth;
		trackLeft = thumbWidth;
		trackTop = height / 2 - barHeight / 2;
		thumbX = thumbWidth + trackWidth;

		refreshStops();

		super.onSizeChanged(width, height, oldWidth, oldHeight);
	}

	/**
	 * The index guard keeps writes inside stops even if the map held more entries.
	 */
	public void sortStops() {
		stopMap = sortByValue(stopMap);
		int index = 0;
		for (Map.Entry<ColorStop, Float> entry : stopMap.entrySet()) {
			ColorStop key = entry.getKey();
			float value = entry.getValue();
			if (index < stops.length) {
				stops[index] = key;
				stopPositions[index] = value;
				System.out.println("key=" + key + " value=" + value);
				index++;
			}
		}
	}

	/**
	 * Collections.sort is stable, so stops at equal positions keep their previous relative order.
	 */
	public static LinkedHashMap<ColorStop, Float> sortByValue(
			LinkedHashMap<ColorStop, Float> map) {
		ArrayList<Map.Entry<ColorStop, Float>> list = new ArrayList<Map.Entry<ColorStop, Float>>(
				map.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<ColorStop, Float>>() {
			public int compare(Map.Entry<ColorStop, Float> o1,
					Map.Entry<ColorStop, Float> o2) {
				float apple = o1.getValue() - o2.getValue();
				if (apple == 0) {
					return 0;
				} else if (apple > 0) {
					return 1;
				} else {
					return -1;
				}
			}
		});

		LinkedHashMap<ColorStop, Float> result = new LinkedHashMap<ColorStop, Float>();
		for (Map.Entry<ColorStop, Float> entry : list) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		double mx = event.getX();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 点选的起始x坐标
			selectedIndex = findThumbAt(mx);
			if (selectedIndex == -1) {
				return false;
			}
			// Holds the stop object rather than its index, because sortStops reorders the arrays
			// while the drag is under way.
			selectedStop = stops[selectedIndex];
			if (changeListener != null) {
				changeListener.onBegin();
			}

			lastX = mx;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (changeListener != null) {
				changeListener.onEnd();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			double newX;
			double dx = mx - lastX;
			// Moves from the stop's stored position by the finger's delta. With the stop at 0.5
			// and a track from 30 with width 240, x is 150; a 24 px move gives 174, which becomes
			// 0.6.
			newX = xFromValue(stopMap.get(selectedStop)) + dx;


			if (newX < trackLeft) {
				newX = trackLeft;
			}
			if (newX > trackLeft + trackWidth) {
				newX = trackLeft + trackWidth;
			}
			newX = valueFromX(newX);
			stopMap.put(selectedStop, (float) newX);
			sortStops();
			if (changeListener != null) {
				changeListener.onColorsChanged(getStopColors(),
						stopPositions);
			}

			lastX = mx;
			break;

		}
		invalidate();
		return true;
	}

	/**
	 * Inverse of xFromValue: trackLeft maps to 0 and trackLeft + trackWidth maps to 1.
	 */
	public final double valueFromX(double x) {
		return (x - trackLeft) / ((double) trackWidth);
	}

	public final double xFromValue(double value) {
		return trackLeft + value * trackWidth;
	}

	/**
	 * Rebuilds stopMap from the two arrays, then notifies the listener and redraws. Missing
	 * positions are spread evenly as i / (n - 1), so three stops get 0, 0.5 and 1. Null stops
	 * leave an empty positions array.
	 */
	public void refreshStops() {
		stopMap.clear();
		if (stops == null) {
			stopPositions = new float[0];
			invalidate();
			return;
		}
		if (stopPositions == null) {
			stopPositions = new float[stops.length];
			for (int i = 0; i < stops.length; i++) {
				stopPositions[i] = (float) 1 / (float) (stops.length - 1) * i;
			}
		}

		for (int i = 0; i < stops.length; i++) {
			stopMap.put(stops[i], stopPositions[i]);
		}

		if (changeListener != null) {
			changeListener.onBegin();
			changeListener.onColorsChanged(getStopColors(), stopPositions);
			changeListener.onEnd();
		}
		invalidate();
	}

	/**
	 * Returns a new array on each call, or null when there are no stops.
	 */
	public int[] getStopColors() {
		int[] colors = null;
		if (stops != null) {
			colors = new int[stops.length];
			int i = 0;
			for (ColorStop stop : stops) {
				colors[i++] = stop.color;
			}
		}
		return colors;
	}

	public void setChangeListener(ChangeListener listener) {
		changeListener = listener;
	}

	/**
	 * Clearing stopPositions makes refreshStops space the new colours evenly.
	 */
	public void setColorArray(int[] colors) {
		if (colors != null) {
			stops = new ColorStop[colors.length];
			int index = 0;
			for (int color : colors) {
				ColorStop stop = new ColorStop(color);
				stops[index] = stop;
				index++;
			}
		} else {
			stops = null;
		}
		stopPositions = null;
		refreshStops();
	}

	public void setColorData(int[] colors, float[] positions) {
		if (colors != null) {
			stops = new ColorStop[colors.length];
			int index = 0;
			for (int color : colors) {
				ColorStop stop = new ColorStop(color);
				stops[index] = stop;
				index++;
			}
		} else {
			stops = null;
		}
		// The caller's array becomes stopPositions itself. Later drags sort into it in place, and
		// the same array is passed to onColorsChanged.
		stopPositions = positions;
		refreshStops();
		this.invalidate();
	}

	public void setThumbByColor(int color) {
		float result = positionForColor(color);
		thumbX = trackLeft + (int) (trackWidth * result);
		this.invalidate();
	}

	/**
	 * Compares colours as signed packed ints, not by brightness. A colour at or below the last
	 * stop's value gives 1. Otherwise the first stop whose int is no greater than the colour is
	 * found, and the result is interpolated from the previous stop using colorRatio. With white
	 * and black stops at 0 and 1, 0xFF808080 is above black, so it matches black at i = 1:
	 * colorRatio gives (128 − 255) / (0 − 255) ≈ 0.498, and lerp gives 0.498.
	 */
	public float positionForColor(int color) {
		if (color <= stops[stops.length - 1].color) {
			return 1;
		}
		for (int i = 0; i < stops.length; i++) {
			int numberColor = stops[i].color;
			if (color >= numberColor) {
				if (i == 0) {
					return stopPositions[0];
				}
				int leftColor = stops[i - 1].color;
				int rightColor = numberColor;
				float radio = colorRatio(leftColor, rightColor, color);
				Log.d(
						"getRadioResult",
						"____:"
								+ lerp(radio, stopPositions[i - 1],
										stopPositions[i]));
				return lerp(radio, stopPositions[i - 1], stopPositions[i]);
			}
		}
		return -1;
	}

	public void setmListener(ColorPickerView.OnColorChangedListener listener) {
		this.listener = listener;
	}
}
