/*
 * Animates a Bezier curve through `level` randomly placed control points. onSizeChanged places
 * fresh points and calls startAnimation. That animation's ValueAnimator runs interpolate once per
 * frame with the animated fraction as t; interpolate rebuilds the intermediate control polygons in
 * levelPaths and returns one curve point, which is appended to curvePath as a straight segment.
 * onDraw paints the points, the polygons and the growing curve. Touch drags a point found by
 * findPointAt, or on a tap away from every point restarts the animation; level and duration
 * survive state saving through SaveState.
 */
package layout.ae.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.ViewCompat;

public class BezierView extends View {
	/**
	 * Count of control points rather than curve degree; points and levelPaths are both sized to
	 * it.
	 */
	public int level = 10;// 当前阶数
	public PointF[] points;// 当前的点列表
	public Paint pointPaint;// 点画笔
	public Paint textPaint;// 文字画笔
	public Paint controlPaint;// 控制线画笔
	public Paint curvePaint;// 曲线画笔
	public float density;// 缩放
	public float width, height;// 画布尺寸
	/**
	 * Replaced by 20 * density in initPaints, so the hit area scales with screen density.
	 */
	public float touchRadius = 20;// 触摸半径
	public PointF draggedPoint = null;// 拖动的点
	/**
	 * Index 0 is the control polygon itself; index i joins the points left after i rounds of
	 * interpolation.
	 */
	public Path[] levelPaths;// N阶直线集合
	public Path curvePath;// 最终合成的曲线
	public ValueAnimator animator;// 动画
	public long duration = 3000;// 周期

	public BezierView(Context context) {
		this(context, null);
	}

	public BezierView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BezierView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initPaints(context);
	}

	/**
	 * On the first call, or when isNew is true, every point is regenerated as a chain, each one
	 * placed around the previous one. Otherwise the array is resized to level and the existing
	 * prefix is kept: going from 10 to 5 keeps points 0–4, and going from 5 to 8 keeps those five
	 * and chains three new points from point 4.
	 */
	public final void initPoints(boolean isNew) {
		boolean isInit = false;
		if (points == null)
			isInit = true;
		if (points == null)
			points = new PointF[level];

		// 重置或初始化
		if (isNew || isInit) {
			// 初始点
			points[0] = randomPoint(null);

			PointF lastPoint = points[0];
			for (int i = 1; i < points.length; i++) {
				points[i] = randomPoint(lastPoint);
				lastPoint = points[i];
			}
		}
		// 阶数改变，保留已有点
		else {
			PointF[] oldPoints = points;
			points = new PointF[level];
			int limit = points.length < oldPoints.length ? points.length
					: oldPoints.length;

			int i = 0;

			// 保留前N点
			for (; i < limit; i++) {
				points[i] = oldPoints[i];
			}

			// 重新生成
			for (; i < points.length; i++) {
				// i is 0 here only when there were no old points to keep, so the chain starts from
				// the canvas centre.
				if (i == 0)
					points[i] = randomPoint(null);
				else
					points[i] = randomPoint(points[i - 1]);
			}
		}
	}

	// 查找触摸点
	public final PointF findPointAt(float x, float y) {
		RectF r = new RectF();
		for (PointF p : points) {
			r.set(p.x - touchRadius, p.y - touchRadius, p.x + touchRadius, p.y
					+ touchRadius);
			if (r.contains(x, y)) {
				return p;
			}
		}
		return null;
	}

	// 反射限定数值在区间内
	public final float clampReflect(float value, float min, float max) {
		// low
		float offset = value - min;
		if (offset < 0)
			value -= offset * 2;
		offset = max - value;
		if (offset < 0)
			value += offset * 2;

		return Math.min(max, Math.max(min, value));
	}

	// 生成一个随机点
	public final PointF randomPoint(PointF center) {
		if (center == null)
			center = new PointF(width * 0.5f, height * 0.5f);

		float a = (float) (width / 5.0f * (Math.random() * 2.0 + 1.5));
		float b = (float) (height / 5.0f * (Math.random() * 2.0 + 1.5));
		PointF result = new PointF();
		double angle = Math.random() * 2 * Math.PI;
		result.x = (float) (center.x + a * Math.cos(angle));
		result.y = (float) (center.y + b * Math.sin(angle));

		// 反射限制在画布内
		result.x = clampReflect(result.x, 10 * density, width - 10 * density);
		result.y = clampReflect(result.y, 10 * density, height - 10 * density);
		return result;
	}

	/**
	 * 设置周期[毫秒]
	 */
	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * 获取周期[毫秒]
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * 设置阶数
	 */
	public void setLevel(int level) {
		int oldLevel = getLevel();
		this.level = level;

		if (oldLevel != getLevel()) {
			initPoints(false);// 重置点
			ViewCompat.postInvalidateOnAnimation(this);// 重新绘制
		}
	}

	/**
	 * 获取阶数
	 */
	public int getLevel() {
		return level;
	}

	// n阶的颜色
	public final int levelColor(int level, int n) {
		float hue = (n - Math.min(level, n)) * (n - Math.min(level, n)) * 1f
				/ (n * n) * 220;
		float sat = 1;
		float val = 0.6f;
		return Color.HSVToColor(new float[] { hue, sat, val });
	}

	/**
	 * De Casteljau evaluation done in place on the _x and _y scratch arrays. Pass i overwrites the
	 * first n - i entries with the level-i points, so after the last pass entry 0 holds the curve
	 * point. Example with (0,0), (10,0), (10,10) and rate 0.5: pass 1 gives (5,0) and (10,5), and
	 * pass 2 gives (7.5,2.5). levelPaths must have at least x.length slots.
	 */
	public final float[] interpolate(float[] x, float[] y, float[] _x, float[] _y,
			float[] result, float rate) {

		// 复制参数
		System.arraycopy(x, 0, _x, 0, x.length);
		System.arraycopy(y, 0, _y, 0, y.length);

		// 逐阶计算
		for (int i = 1; i < _x.length; i++) {
			// 原地计算n-i个新顶点的位置
			for (int j = 0; j < _x.length - i; j++) {
				_x[j] = _x[j] + (_x[j + 1] - _x[j]) * rate;
				_y[j] = _y[j] + (_y[j + 1] - _y[j]) * rate;
			}

			// 显示贝塞尔辅助线
			if (levelPaths[i] == null)
				levelPaths[i] = new Path();
			// The last level holds a single point, so its path is only a moveTo and draws nothing.
			levelPaths[i].reset();

			for (int j = 0; j < _x.length - i; j++) {
				if (j == 0) {
					levelPaths[i].moveTo(_x[j], _y[j]);
				} else {
					levelPaths[i].lineTo(_x[j], _y[j]);
				}
			}
		}

		// _x[0],_y[0]即计算到的贝塞尔曲线点
		result[0] = _x[0];
		result[1] = _y[0];
		return result;
	}

	public final void initPaints(Context context) {
		density = context.getResources().getDisplayMetrics().density;

		// 初始化点画笔
		pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		pointPaint.setColor(Color.RED);
		pointPaint.setStrokeWidth(density * 2);

		// 初始化文本画笔
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(40);

		// 初始化触摸半径
		touchRadius = 20 * density;

		// 初始化曲线路径
		curvePath = new Path();

		// 初始化曲线画笔
		curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		curvePaint.setColor(Color.YELLOW);
		curvePaint.setStrokeWidth(density * 2);
		curvePaint.setStyle(Paint.Style.STROKE);

		// 初始化控制线画笔
		controlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		controlPaint.setColor(Color.CYAN);
		controlPaint.setStrokeWidth(density * 1);
		controlPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Resizes levelPaths to level and reuses the existing Path objects index by index. Slots
	 * beyond the old length stay null until startAnimation or interpolate fills them.
	 */
	public final void resetLevelPaths() {
		Path[] oldPaths = levelPaths;
		levelPaths = new Path[level];
		if (oldPaths == null)
			return;

		for (int i = 0; i < levelPaths.length; i++) {
			// 保留旧的Path
			if (i < oldPaths.length)
				levelPaths[i] = oldPaths[i];
			else
				break;
		}
	}

	/**
	 * Builds a fresh run from the current points. The previous animator is stopped, curvePath is
	 * restarted at point 0 (the curve's value at t = 0), and the coordinates are copied into
	 * arrays that only this run's listener uses.
	 */
	public final void startAnimation() {
		// 启动动画开启硬件加速
		setLayerType(View.LAYER_TYPE_HARDWARE, null);

		// 销毁上次动画
		if (animator != null && animator.isStarted()) {
			// Removing the listeners before cancelling keeps the old run from appending further
			// segments to the shared curvePath.
			animator.removeAllUpdateListeners();
			animator.removeAllListeners();
			animator.cancel();
		}

		// 初始化路径
		curvePath.reset();
		curvePath.moveTo(points[0].x, points[0].y);

		animator = ValueAnimator.ofFloat(0, 1);
		animator.setDuration(duration);

		final float[] x = new float[points.length];
		final float[] y = new float[points.length];
		final float[] _x = new float[points.length];
		final float[] _y = new float[points.length];
		final float[] result = new float[2];

		// 初始化N阶Path
		resetLevelPaths();

		// 初始化0阶Path;
		if (levelPaths[0] == null)
			levelPaths[0] = new Path();
		levelPaths[0].reset();

		// 初始化顶点和0阶贝塞尔路径起点
		for (int i = 0; i < points.length; i++) {
			// x and y are a snapshot. A point dragged later does not change this run; releasing a
			// drag only redraws, so the curve keeps showing the old shape until a tap starts a new
			// run.
			_x[i] = x[i] = points[i].x;
			_y[i] = y[i] = points[i].y;

			if (i == 0)
				levelPaths[0].moveTo(x[i], y[i]);
			else
				levelPaths[0].lineTo(x[i], y[i]);
		}

		// 动画刷新
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				interpolate(x, y, _x, _y, result,
						animation.getAnimatedFraction());
				// One straight segment per frame, so the curve's smoothness depends on how many
				// frames the duration spans.
				curvePath.lineTo(result[0], result[1]);

				ViewCompat.postInvalidateOnAnimation(BezierView.this);
			}
		});

		animator.start();

	}

	@Override
	public void onDetachedFromWindow() {
		// Dropping the animator here leaves startAnimation to create a new one.
		if (animator != null) {
			if (animator.isStarted())
				animator.cancel();

			animator = null;
		}

		super.onDetachedFromWindow();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// 绘制顶点
		for (int i = 0; i < points.length; i++) {
			PointF point = points[i];
			// 绘制点
			canvas.drawCircle(point.x, point.y, 5 * density, pointPaint);
			// 绘制点值
			canvas.drawText(i + "", points[i].x + 10 * density, points[i].y
					+ 10 * density, textPaint);
		}

		// 绘制控制线
		for (int i = 0; i < levelPaths.length; i++) {
			if (levelPaths[i] == null)
				continue;

			controlPaint.setColor(levelColor(i, levelPaths.length));
			canvas.drawPath(levelPaths[i], controlPaint);
		}

		// 绘制贝塞尔曲线
		canvas.drawPath(curvePath, curvePaint);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		SaveState s = (SaveState) state;
		super.onRestoreInstanceState(s.getSuperState());
		// setLevel resizes the points only if the restored level differs from the current one.
		setLevel(s.level);
		setDuration(s.duration);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable p = super.onSaveInstanceState();

		SaveState s = new SaveState(p);
		s.level = level;
		s.duration = duration;

		return s;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		width = w;
		height = h;
		initPoints(true);// 初始化顶点
		startAnimation();// 启动贝塞尔曲线动画
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 查找点击点
			draggedPoint = findPointAt(x, y);
			break;

		case MotionEvent.ACTION_MOVE:
			// 位移点
			if (draggedPoint != null) {
				// Uses the same 10 dp margin as randomPoint, so a dragged point can never leave
				// the canvas.
				draggedPoint.x = clampReflect(x, 10 * density, width - 10
						* density);
				draggedPoint.y = clampReflect(y, 10 * density, height - 10
						* density);
				ViewCompat.postInvalidateOnAnimation(BezierView.this);
			}
			break;

		// 拖动结束
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 位移过点重绘
			if (draggedPoint != null)
				ViewCompat.postInvalidateOnAnimation(BezierView.this);
			// 没有拖动点，重启动画
			else
				startAnimation();

			draggedPoint = null;
			break;
		}

		return true;
	}

	/**
	 * writeToParcel and the Parcel constructor must write and read the fields in the same order:
	 * the int level first, then the long duration.
	 */
	public static class SaveState extends BaseSavedState {
		public int level;
		public long duration;

		public SaveState(Parcelable p) {
			super(p);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(level);
			dest.writeLong(duration);
		}

		public SaveState(Parcel in) {
			super(in);
			level = in.readInt();
			duration = in.readLong();
		}

		public static final Creator<SaveState> CREATOR = new Creator<SaveState>() {
			@Override
			public SaveState createFromParcel(Parcel in) {
				return new SaveState(in);
			}

			@Override
			public SaveState[] newArray(int size) {
				return new SaveState[size];
			}

		};
	}
}
