/*
 * Draws the vertices of shape paths as a vertical column of points joined by straight or cubic
 * segments, and turns a vertical scroll position and taps into selection events for a listener.
 * layoutShape builds per-path slots of linked bindings with fixed coordinates and collects tap hit
 * areas; refreshLayout must then run to create the scroll point, set the scroll offset and
 * re-measure. updateBounds maps an outside scroll amount onto a y in this column and picks the
 * binding whose point strip or segment contains it, while onTap tests handles first and then
 * vertices. drawShapes reads the shared selection fields selectedVertex, hitState and selectType
 * to choose fills and highlights.
 */
package layout.ae.ui.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.airbnb.lottie.persist.CubicCurveData;

import java.util.ArrayList;
import java.util.List;

import app.geometry2.BezierMath;
import app.geometry2.LineSegment;
import app.shape.EditableShape;
import app.shape.ShapePath;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.BitmapUtils;
import app.util2.CanvasHelper;

public class PathIndicatorView extends View {
	/**
	 * One laid-out path; bindings runs top to bottom in drawing order, and bounds is the union of
	 * the row and hit rectangles, used to skip whole slots outside the visible rectangle.
	 */
	public static class SlotInfo {
		public ShapePath path;
		public EditableShape shape;
		public RectF bounds = new RectF();
		public List<AttributeBinding> bindings = new ArrayList();
	}
	/**
	 * One row of the column: the segment from start to end plus, in the 2 * pointRadius strip
	 * below end, the point for its vertex. Add buttons carry no curve, and prev/next chain the
	 * rows of one slot.
	 */
	public static class AttributeBinding {
		public boolean isAddButton = false;
		public EditableShape shape;
		public RectF bounds;
		public CubicCurveData curve;
		public PointF start, end, control1, control2, handleBelow, handleAbove;
		public AttributeBinding prev, next;
		/**
		 * Rows without control points count as straight, which covers add buttons, the path's
		 * first vertex row and every curve whose isLine is true.
		 */
		public boolean isStraight() {
			return control1 == null;
		}
		/**
		 * Denominator for progress along the segment; rows whose start and end coincide give 0.
		 */
		public float verticalSpan() {
			if (end == null || start == null) return 0;
			return end.y - start.y;
		}
	}
	
	/**
	 * isFirst is true for the handle below a vertex and false for the one above; end in
	 * onAddRequested is true for the bottom add button and false for the top one.
	 */
	public static interface OnSelectListener {
		void onVertexSelected(int shapePos, CubicCurveData curve, int selectType);
		void onHandleSelected(int shapePos, CubicCurveData curve, boolean isFirst);
		void onProgressChanged(int shapePos, CubicCurveData curve, float progress);
		void onAddRequested(boolean end);
	}
	
	public GestureDetector gestureDetector;
	/**
	 * layoutShape appends to this list and only clearLayout empties it, so laying out again
	 * without clearLayout keeps the old slots too.
	 */
	public List<SlotInfo> slots = new ArrayList();
	/**
	 * Pixel sizes scaled by screen density in init and initPaints; totalPointCount sums the curve
	 * counts of all laid-out paths and drives the measured height.
	 */
	public int totalHeight, totalPointCount = 0, pointRadius, rowGap, viewWidth, topMargin, extraHeight, paddingLeft, paddingRight, handleRadius, handleSize;
	/**
	 * Tap targets pairing a square around each row's end with that row, scanned in insertion order
	 * by onTap.
	 */
	public List<Pair<RectF, AttributeBinding>> hitAreas = new ArrayList();
	/**
	 * Area in which rows are drawn and zone-tested; onMeasure sets it to the whole view and
	 * updateBounds replaces it with the caller's clip rectangle.
	 */
	public RectF visibleRect = new RectF();
	public Path linePath = new Path();
	public Paint linePaint = new Paint(), strokePaint = new Paint(), fillPaint = new Paint(), redPaint = new Paint(), greenPaint = new Paint(), highlightPaint = new Paint(), greenFillPaint = new Paint(), dashPaint = new Paint();
	/**
	 * scrollOffset is the y of the first row's point centre in slot 0, so an outside scroll amount
	 * of 0 maps to that point; yOffset is only ever reset to 0.
	 */
	public float scrollOffset, yOffset = 0; 
	/**
	 * Row currently under the scroll position or tapped; drawShapes applies hitState only to this
	 * row.
	 */
	public AttributeBinding selectedVertex;
	public OnSelectListener onSelectListener;
	public int hitState, selectType = 0; // hitState: 1 on the vertex, 2 on the curve above it; selectType: 1 handle below, 2 handle above
	/**
	 * scrollPoint is created by refreshLayout and only its y is used for hit testing; tempPoint
	 * receives each point centre in drawShapes.
	 */
	public PointF scrollPoint, tempPoint = new PointF();
	public RectF tempRect = new RectF();
	
	public PathIndicatorView(Context context) {
		super(context);
		init();
	}
	
	public PathIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public PathIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	/**
	 * Stacks rows downward from topMargin; y carries over between paths so later slots sit below
	 * earlier ones. Each row spans rowGap for its segment plus 2 * pointRadius for its point. With
	 * density 1 (rowGap 60, pointRadius 4, width 60, padding 5), an open path starts with an add
	 * button at y 80, its first vertex segment runs 88 to 148, and the next curve row runs 156 to
	 * 216. Every slot receives the same filledShape, whose isClosed decides whether add buttons
	 * are made.
	 */
	public void layoutShape(EditableShape filledShape, List<ShapePath> shapes) {
		if (shapes == null) return;
		int x = paddingLeft, y = topMargin;
		// xW is the drawable width between paddings and cX its centre column, where every point
		// sits; with width 60 and padding 5 that gives 50 and 30.
		int xW = viewWidth - (x + paddingRight), cX = x + xW / 2;
		int currentGap = rowGap;
		for (ShapePath shapePath : shapes) {
			SlotInfo slot = new SlotInfo();
			slot.shape = filledShape;
			slot.path = shapePath;
			boolean closed = filledShape.isClosed();
			AttributeBinding prevPos = null;
			// top of the segment that ends at the next vertex
			int startY;
			// An open path gets a top add button whose start and end coincide, so it has only a
			// point and no segment.
			if (!closed) {
				prevPos = new AttributeBinding();
				prevPos.shape = filledShape;
				prevPos.start = prevPos.end = new PointF(cX, y);
				prevPos.bounds = new RectF(x, y, x + xW, y + pointRadius * 2);
				slot.bounds.union(prevPos.bounds);
				startY = y + pointRadius * 2;
				y = startY + currentGap;
				prevPos.isAddButton = true;
				slot.bindings.add(prevPos);
				RectF hit = hitRect(prevPos);
				hitAreas.add(new Pair(hit, prevPos));
			} else {
				// A closed path's first row also starts and ends at the same y, giving it a
				// zero-length segment.
				startY = y;
			}
			// Row for the path's own curve, the first vertex; it never gets control points, so it
			// always counts as straight.
			AttributeBinding pos = new AttributeBinding();
			pos.shape = filledShape;
			pos.prev = prevPos;
			if (prevPos != null) prevPos.next = pos;
			prevPos = pos;
			pos.curve = shapePath.curve;
			pos.start = new PointF(cX, startY);
			pos.end = new PointF(cX, y);
			pos.bounds = new RectF(x, startY, x + xW, y);
			slot.bindings.add(pos);
			RectF hit = hitRect(pos);
			slot.bounds.union(hit);
			// Moves past this row's point strip and the next segment's rowGap before the next row.
			startY = y + pointRadius * 2;
			y = startY + currentGap;
			hitAreas.add(new Pair(hit, pos));
			totalPointCount += shapePath.curves.size();
			for (CubicCurveData curveData : shapePath.curves) {
				AttributeBinding v = new AttributeBinding();
				v.shape = filledShape;
				v.bounds = new RectF(x, startY, x + xW, y);
				v.curve = curveData;
				v.start = new PointF(cX, startY);
				v.end = new PointF(cX, y);
				slot.bounds.union(v.bounds);
				v.prev = prevPos;
				prevPos.next = v;
				// control1 sits near the left edge about halfway down the segment and control2
				// near the right edge a little higher; in the density 1 example the row 156 to 216
				// gets control1 (9.5, 187.2) and control2 (52, 180.6).
				if (!curveData.isLine()) {
					PointF c1 = new PointF();
					c1.set(x + 0.09f * xW, startY + 0.52f * currentGap);
					PointF c2 = new PointF();
					c2.set(x + 0.94f * xW, startY + 0.41f * currentGap);
					v.control1 = c1;
					v.control2 = c2;
				}
				slot.bindings.add(v);
				hit = hitRect(v);
				hitAreas.add(new Pair(hit, v));
				startY = y + pointRadius * 2;
				y = startY + currentGap;
				prevPos = v;
			}
			// An open path ends with a bottom add button whose next stays null, which onTap uses
			// to report an add at the end.
			if (!closed) {
				AttributeBinding last = new AttributeBinding();
				last.shape = filledShape;
				last.prev = prevPos;
				last.isAddButton = true;
				last.start = new PointF(cX, startY);
				last.end = new PointF(last.start.x, y);
				last.bounds = new RectF(x, startY, x + xW, y);
				slot.bounds.union(last.bounds);
				prevPos.next = last;
				slot.bindings.add(last);
				hit = hitRect(last);
				hitAreas.add(new Pair(hit, last));
				// Leaves a gap and a point strip so the next path's slot starts below this one.
				y += currentGap + pointRadius * 2;
			} else if (slot.bindings.size() > 1) {
				AttributeBinding last = slot.bindings.get(slot.bindings.size() - 1);
				AttributeBinding second = slot.bindings.get(1);
				if (!second.isStraight()) {
					last.handleBelow = computeBottomHandle(last);
				}
				if (!last.isStraight()) {
					AttributeBinding first = slot.bindings.get(0);
					first.handleAbove = computeTopHandle(first);
				}
			} else {
				AppLogger.error("PathIndicatorView", "shape vertexPoss is <= 1");
			}
			slots.add(slot);
		}
	}
	/**
	 * Places a handle where control2 would be on a row ending just above this row's top: rowGap
	 * above bounds.top - 2 * pointRadius plus 0.41 of rowGap, near the right edge. With density 1
	 * and bounds.top 80 that is (52, 36.6).
	 */
	public PointF computeTopHandle(AttributeBinding pos) {
		float y = pos.bounds.top - pointRadius * 2;
		int g = rowGap;
		int xW = viewWidth - (paddingLeft + paddingRight), x = paddingLeft;
		PointF hp = new PointF();
		hp.set(x + 0.94f * xW, y - g + 0.41f * g);
		return hp;
	}
	/**
	 * Places a handle where control1 would be on a row starting one point strip below
	 * bounds.bottom, near the left edge; with density 1 and bounds.bottom 400 that is (9.5,
	 * 439.2).
	 */
	public PointF computeBottomHandle(AttributeBinding pos) {
		float y = pos.bounds.bottom + pointRadius * 2;
		int g = rowGap;
		int xW = viewWidth - (paddingLeft + paddingRight), x = paddingLeft;
		PointF hp = new PointF();
		hp.set(x + 0.09f * xW, y + 0.52f * g);
		return hp;
	}
	/**
	 * Drops all rows and tap targets and zeroes the point count; the selection and scroll point
	 * are kept, and refreshLayout later rematches the selection by curve.
	 */
	public void clearLayout() {
		slots.clear();
		hitAreas.clear();
		totalPointCount = 0;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		BitmapUtils.fillCanvasMultiply(canvas);
		drawShapes(canvas);
		drawOverlay(canvas);
	}
	
	/**
	 * Empty hook called after the rows are drawn.
	 */
	public void drawOverlay(Canvas canvas) {
	}
	public void drawShapes(Canvas canvas) {
		for (SlotInfo slotInfo : slots) {
			// Slots and rows outside visibleRect are skipped; the slot test casts its bounds to
			// ints.
			if (visibleRect.intersects((int)slotInfo.bounds.left, (int)slotInfo.bounds.top, (int)slotInfo.bounds.right, (int)slotInfo.bounds.bottom)) {
				for (AttributeBinding pos : slotInfo.bindings) {
					
					if (!RectF.intersects(visibleRect, pos.bounds)) {
						continue;
					}
					// Only the selected row takes on hitState; every other row draws as
					// unselected.
					int state = 0;
					if (selectedVertex == pos) state = hitState;
					// The point centre is pointRadius below end, in the middle of the strip
					// between this segment and the next.
					computeIndicator(pos, tempPoint);
					if (pos.isAddButton) {
						if (state == 1) {
							canvas.drawCircle(tempPoint.x, tempPoint.y, pointRadius, fillPaint);
							CanvasHelper.drawCross(canvas, tempPoint.x, tempPoint.y, pointRadius * 2, highlightPaint);
						} else {
							CanvasHelper.drawCross(canvas, tempPoint.x, tempPoint.y, pointRadius * 2, strokePaint);
						}
					} else {
						if (selectedVertex == pos && hitState == 1) {
							canvas.drawCircle(tempPoint.x, tempPoint.y, pointRadius, fillPaint);
						} else {
							canvas.drawCircle(tempPoint.x, tempPoint.y, pointRadius, strokePaint);
						}
					}
					AttributeBinding prev = pos.prev;
					
					if (prev != null) {
						// Segments touching an add button are dashed, turning green while the
						// scroll sits on that segment.
						if (pos.isAddButton || prev.isAddButton) {
							if (state == 2) {
								dashPaint.setColor(Color.GREEN);
							} else {
								dashPaint.setColor(Color.LTGRAY);
							}
							canvas.drawLine(pos.start.x, pos.start.y, pos.end.x, pos.end.y, dashPaint);
						} else if (pos.isStraight()) {
							Paint paint = linePaint;
							if (state == 2) {
								paint = highlightPaint;
							}
							canvas.drawLine(pos.start.x, pos.start.y, pos.end.x, pos.end.y, paint);
						} else {
							Paint paint = linePaint;
							if (state == 2) {
								paint = highlightPaint;
							}
							linePath.reset();
							linePath.moveTo(pos.start.x, pos.start.y);
							linePath.cubicTo(pos.control1.x, pos.control1.y, pos.control2.x, pos.control2.y, pos.end.x, pos.end.y);
							canvas.drawPath(linePath, paint);
						} 
						if (state == 1) {
							// handles above and below the selected vertex
							if (!pos.isStraight()) {
								// The green square on control2 is the handle above the vertex,
								// filled when selectType is 2.
								PointF p = pos.control2;
								Paint lp = linePaint;
								if (selectType == 2) {
									lp = highlightPaint;
								}
								canvas.drawLine(pos.end.x, pos.end.y, p.x, p.y, lp);
								if (selectType != 2) {
									greenPaint.setStyle(Paint.Style.STROKE);
									canvas.drawRect(p.x - handleSize / 2, p.y - handleSize / 2, p.x + handleSize / 2, p.y + handleSize / 2, greenPaint);
								} else {
									greenPaint.setStyle(Paint.Style.FILL);
									canvas.drawRect(p.x - handleSize / 2, p.y - handleSize / 2, p.x + handleSize / 2, p.y + handleSize / 2, greenPaint);
								}
							}
							// The handle below comes from the next row's control1 when that row is
							// curved; otherwise it is handleBelow, which only a closed path's last
							// row has.
							PointF p;
							if (pos.next != null && !pos.next.isStraight()) {
								p = pos.next.control1;
							} else {
								p = pos.handleBelow;
							}
							if (p != null) {
								Paint lp = linePaint;
								if (selectType == 1) {
									lp = highlightPaint;
								}
								canvas.drawLine(pos.end.x, pos.end.y, p.x, p.y, lp);
								if (selectType != 1) {
									redPaint.setStyle(Paint.Style.STROKE);
								} else {
									redPaint.setStyle(Paint.Style.FILL);
								}
								canvas.drawRect(p.x - handleSize / 2, p.y - handleSize / 2, p.x + handleSize / 2, p.y + handleSize / 2, redPaint);
							}
						} else if (state == 2) {
							// Progress is the scroll y's fraction of the segment height: with
							// start 156, end 216 and scroll y 186 it is 0.5; for a curve it goes
							// to BezierMath.cubicPointAtY with the four points to place the green
							// dot.
							float p = (scrollPoint.y - pos.start.y) / pos.verticalSpan();
							PointF point;
							if (pos.isStraight()) {
								point = new LineSegment(pos.start, pos.end).pointAlong(p);	
							} else {
								point = BezierMath.cubicPointAtY(p, pos.start.x, pos.start.y, pos.control1.x, pos.control1.y, pos.control2.x, pos.control2.y, pos.end.x, pos.end.y);
							}
							canvas.drawCircle(point.x, point.y, handleRadius, greenFillPaint);
						}
					} else {
						// Rows without a previous row (a top add button or a closed path's first
						// vertex) draw no segment, but when focused they show the next row's
						// control1 handle and, if set, handleAbove.
						if (pos.next != null && state == 1) {
							if (!pos.next.isStraight()) {
								// handle below the first vertex
								PointF p = pos.next.start;
								PointF p1 = pos.next.control1;
								canvas.drawLine(p.x, p.y, p1.x, p1.y, linePaint);
								if (selectType != 1) {
									redPaint.setStyle(Paint.Style.STROKE);
									canvas.drawRect(p1.x - handleSize / 2, p1.y - handleSize / 2, p1.x + handleSize / 2, p1.y + handleSize / 2, redPaint);
								} else {
									redPaint.setStyle(Paint.Style.FILL);
									canvas.drawRect(p1.x - handleSize / 2, p1.y - handleSize / 2, p1.x + handleSize / 2, p1.y + handleSize / 2, redPaint);
								}
							}
							if (pos.handleAbove != null) {
								PointF p = pos.handleAbove;
								PointF p1 = pos.end;
								Paint lp = linePaint;
								if (selectType == 2) {
									lp = highlightPaint;
								}
								canvas.drawLine(p1.x, p1.y, p.x, p.y, lp);
								if (selectType != 2) {
									greenPaint.setStyle(Paint.Style.STROKE);
								} else {
									greenPaint.setStyle(Paint.Style.FILL);
								}
								canvas.drawRect(p.x - handleSize / 2, p.y - handleSize / 2, p.x + handleSize / 2, p.y + handleSize / 2, greenPaint);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Sizes are in density-independent units converted to pixels; viewWidth is fixed here and
	 * onMeasure always reports it, whatever width the parent offers.
	 */
	public void init() {
		rowGap = (int)(60 * AppUtils.getDensity());
		viewWidth = (int)(60 * AppUtils.getDensity());
		paddingLeft = (int) (5 * AppUtils.getDensity());
		paddingRight = (int) (5 * AppUtils.getDensity());
		topMargin = (int)(80 * AppUtils.getDensity());
		extraHeight = 0;
		initPaints();
		// Only single taps are acted on; the touch listener forwards every event to the detector,
		// and because the view is clickable its own touch handling still consumes the down event
		// when onDown returns false, so the rest of the gesture keeps arriving.
		setClickable(true);
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
			
			@Override
			public boolean onDown(MotionEvent event) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent event) {
				
			}

			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				return onTap(event);
			}

			@Override
			public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent event) {}

			@Override
			public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
				return false;
			}
		});
		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
	
	public void initPaints() {
		linePaint.setColor(Color.LTGRAY);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(true);
		strokePaint.setColor(Color.YELLOW);
		strokePaint.setStyle(Paint.Style.STROKE);
		fillPaint.setColor(Color.YELLOW);
		fillPaint.setStyle(Paint.Style.FILL);
		pointRadius = (int)(4 * AppUtils.getDensity());
		redPaint.setStyle(Paint.Style.STROKE);
		redPaint.setColor(Color.RED);
		greenPaint.setStyle(Paint.Style.STROKE);
		greenPaint.setColor(Color.GREEN);
		highlightPaint.setColor(Color.GREEN);
		highlightPaint.setStyle(Paint.Style.STROKE);
		
		greenFillPaint.setColor(Color.GREEN);
		greenFillPaint.setStyle(Paint.Style.FILL);
		handleRadius = pointRadius;
		handleSize = (int)(8 * AppUtils.getDensity());
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setAntiAlias(true);
		// Dashes and gaps of 4 pixels each, used for segments next to add buttons.
		DashPathEffect e = new DashPathEffect(new float[]{4, 4}, 0);
		dashPaint.setPathEffect(e);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		dashPaint.setColor(Color.LTGRAY);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// totalHeight is rowGap per point; height adds room for two more gaps, one point radius
		// per point plus one, the top margin, extraHeight and 220 dp. With density 1 and 3 points:
		// 5 * 60 + 4 * 4 + 80 + 0 + 220 = 616.
		totalHeight = rowGap * getTotalPointCount();
		int height = (getTotalPointCount() + 2) * rowGap + (getTotalPointCount() + 1) * pointRadius + topMargin + extraHeight + (int)(220 * AppUtils.getDensity());
		// Resets visibleRect to the full measured area, so all rows draw until updateBounds
		// supplies a clip.
		visibleRect.set(0, 0, viewWidth, height);
		setMeasuredDimension(viewWidth, height);
	}
	
	/**
	 * Rematches the selection to the current rows, creates the scroll point on first use,
	 * recomputes scrollOffset from slot 0's first row, clamps scroll y between that slot's first
	 * and last point centres, then remeasures and redraws.
	 */
	public void refreshLayout() {
		yOffset = 0;
		if (slots.size() > 0) {
			if (selectedVertex != null) {
				for (SlotInfo slot : slots) {
					for (AttributeBinding pos : slot.bindings) {
						// Rows are matched by curve object; rows without a curve (add buttons)
						// match only when both or neither have a previous row, so the top and
						// bottom add buttons stay apart.
						if (pos.curve == selectedVertex.curve && (pos.curve != null || (pos.prev == null) == (selectedVertex.prev == null))) {
							selectedVertex = pos;
							scrollPoint.set(selectedVertex.end.x, selectedVertex.end.y + pointRadius);
							break;
						}
					}
				}
			}
			SlotInfo slot = slots.get(0);
			if (slot.bindings.size() > 0) {
				AttributeBinding first = slot.bindings.get(0);
				// On the first call the scroll starts on the first point, and for an open path
				// focusVertex then moves it onto the bottom add button.
				if (scrollPoint == null) {
					scrollPoint = new PointF();
					scrollPoint.set(first.end.x, first.end.y + pointRadius);
					scrollOffset = scrollPoint.y;
					AttributeBinding last = slot.bindings.get(slot.bindings.size() - 1);
					if (last.isAddButton) {
						focusVertex(last);
					}
				} else {
					// Later calls keep the scroll point and only recompute the offset from the
					// first row.
					scrollOffset = first.end.y + pointRadius;
				}
			} else {
				// With no rows, scroll y starts at 0 and the clamps below fall back to 0 and the
				// measured height.
				if (scrollPoint == null) {
					scrollPoint = new PointF();
					scrollPoint.set(0, 0);
				}
				scrollOffset = 0;
			}
		} else {
			if (scrollPoint == null) {
				scrollPoint = new PointF();
				scrollPoint.set(0, 0);
			}
			scrollOffset = 0;
		}
		if (scrollPoint.y < getTopYCoordinate()) {
			scrollPoint.y = getTopYCoordinate();
		} else if (scrollPoint.y > getBottomYCoordinate()) {
			scrollPoint.y = getBottomYCoordinate();
		}
		// requestLayout makes onMeasure pick up the current totalPointCount.
		requestLayout();
		invalidate();
	}
	/**
	 * Lower scroll limit: the last row's point centre in slot 0 only; with no rows it falls back
	 * to the measured height.
	 */
	public float getBottomYCoordinate() {
		if (slots.size() > 0) {
			SlotInfo slot = slots.get(0);
			if (slot.bindings.size() > 0) {
				return slot.bindings.get(slot.bindings.size() - 1).end.y + pointRadius;
			}
		}
		return getMeasuredHeight();
	}
	/**
	 * Upper scroll limit: the first row's point centre in slot 0, or 0 with no rows.
	 */
	public float getTopYCoordinate() {
		if (slots.size() > 0) {
			SlotInfo slot = slots.get(0);
			if (slot.bindings.size() > 0) {
				return slot.bindings.get(0).end.y + pointRadius;
			}
		}
		return 0;
	}
	
	public RectF controlRect2(AttributeBinding pos) {
		return pointRect(pos.control2);
	}
	public RectF controlRect1(AttributeBinding pos) {
		return pointRect(pos.control1);
	}
	/**
	 * Square tap target of plus or minus 3 * pointRadius around end, so at density 1 a 24-pixel
	 * square centred pointRadius above the drawn point centre.
	 */
	public RectF hitRect(AttributeBinding pos) {
		RectF bounds = new RectF();
		float x = pos.end.x, y = pos.end.y;
		bounds.set(x - pointRadius * 3, y - pointRadius * 3, x + pointRadius * 3, y + pointRadius * 3);
		return bounds;
	}
	
	/**
	 * A handle's tap target extends handleSize each way, twice the drawn square's half-width, so
	 * at density 1 it is 16 pixels across around an 8-pixel square.
	 */
	public RectF pointRect(PointF p) {
		return new RectF(p.x - handleSize, p.y - handleSize, p.x + handleSize, p.y + handleSize);
	}
	public int getTotalPointCount() {
		return totalPointCount;
	}
	/**
	 * Handles of the current selection are tested first so they win over row hit areas; then the
	 * first hit area containing the tap, in layout order, focuses its row. A tap on nothing
	 * re-reports the current selection with type 0. Always returns true, so every single tap
	 * counts as handled.
	 */
	public boolean onTap(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		resetSelectType();
		// selectType is cleared before testing, so a tap that misses every handle removes any
		// handle highlight.
		if (selectedVertex != null) {
			if (!selectedVertex.isStraight()) {
				RectF rect = controlRect2(selectedVertex);
				if (rect.contains(x, y)) {
					selectVertex(selectedVertex, false);
					if (onSelectListener != null) {
						onSelectListener.onHandleSelected(selectedVertex.shape.getId(), selectedVertex.curve, false);
					}
					return true;
				}
				// For a curved selection the handle below is tested through the next row, or
				// through handleBelow when no next curved row exists; both report the selected
				// row's curve with isFirst true.
				if (selectedVertex.next != null && !selectedVertex.next.isStraight()) {
					rect = controlRect1(selectedVertex.next);
					if (rect.contains(x, y)) {
						selectVertex(selectedVertex, true);
						if (onSelectListener != null) {
							onSelectListener.onHandleSelected(selectedVertex.shape.getId(), selectedVertex.curve, true);
						}
						return true;
					}
				} else if (selectedVertex.handleBelow != null) {
					rect = pointRect(selectedVertex.handleBelow);
					if (rect.contains(x, y)) {
						selectVertex(selectedVertex, true);
						if (onSelectListener != null) {
							onSelectListener.onHandleSelected(selectedVertex.shape.getId(), selectedVertex.curve, true);
						}
						return true;
					}
				}
			} else {
				// A straight selection has no control2, so only the handle below and handleAbove
				// are tested; the handle below reports the next row's curve when it comes from
				// that row.
				if (selectedVertex.next != null && !selectedVertex.next.isStraight()) {
					RectF rect = controlRect1(selectedVertex.next);
					if (rect.contains(x, y)) {
						selectVertex(selectedVertex, true);
						if (onSelectListener != null) {
							onSelectListener.onHandleSelected(selectedVertex.shape.getId(), selectedVertex.next.curve, true);
						}
						return true;
					}
				} else if (selectedVertex.handleBelow != null) {
					RectF rect = pointRect(selectedVertex.handleBelow);
					if (rect.contains(x, y)) {
						selectVertex(selectedVertex, true);
						if (onSelectListener != null) {
							onSelectListener.onHandleSelected(selectedVertex.shape.getId(), selectedVertex.curve, true);
						}
						return true;
					}
				}
				// handleAbove is tested only on straight rows, which includes a closed path's
				// first vertex row, the one row that gets it.
				if (selectedVertex.handleAbove != null) {
					RectF rect = pointRect(selectedVertex.handleAbove);
					if (rect.contains(x, y)) {
						selectVertex(selectedVertex, false);
						if (onSelectListener != null) {
							onSelectListener.onHandleSelected(selectedVertex.shape.getId(), selectedVertex.curve, false);
						}
						return true;
					}
				}
			}
		}
		for (Pair<RectF, AttributeBinding> pair : hitAreas) {
			if (pair.first.contains(x, y)) {
				focusVertex(pair.second);
				
				if (!pair.second.isAddButton) {
					if (onSelectListener != null) {
						onSelectListener.onVertexSelected(pair.second.shape.getId(), pair.second.curve, 0);
					}
				} else {
					if (onSelectListener != null) {
						// The bottom add button has no next row, so end is true; the top add
						// button reports false.
						onSelectListener.onAddRequested(pair.second.next == null);
					}
				}
				
				return true;
			}
		}
		if (onSelectListener != null && selectedVertex != null) {
			onSelectListener.onVertexSelected(selectedVertex.shape.getId(), selectedVertex.curve, 0);
		}
		return true;
	}
	/**
	 * Zone 1 is the closed range from end to end + 2 * pointRadius, the point strip; zone 2 is the
	 * open range between start and end, the segment. With start 156, end 216 and pointRadius 4, y
	 * 218 gives 1, y 186 gives 2 and y 156 gives 0, since that y belongs to the previous row's
	 * point strip.
	 */
	public int hitTestZone(AttributeBinding currentPos) {
		float startY = currentPos.end.y, endY = currentPos.end.y + pointRadius * 2;
		if (scrollPoint.y >= startY && scrollPoint.y <= endY) {
			return 1;
		}
		if (scrollPoint.y > currentPos.start.y && scrollPoint.y < startY) {
			return 2;
		}
		return 0;
	}
	/**
	 * Sets pointF to the point centre, pointRadius below end.
	 */
	public void computeIndicator(AttributeBinding currentPos, PointF pointF) {
		pointF.set(currentPos.end.x, currentPos.end.y + pointRadius);
	}
	/**
	 * height is the caller's scroll amount added to scrollOffset, so 0 puts scroll y on the first
	 * point. The y is clamped to slot 0's point centres when any points exist, then every visible
	 * row is zone-tested; a change of row or zone notifies the listener, and movement inside a
	 * segment reports progress.
	 */
	public void updateBounds(Rect clipRect, int width, int height) {
		visibleRect.set(clipRect);
		// Before refreshLayout has created the scroll point, only the clip is stored.
		if (scrollPoint == null) {
			return;
		}
		resetSelectType();
		scrollPoint.y = scrollOffset + height;
		if (totalPointCount > 0) {
			float topY = getTopYCoordinate();
			if (scrollPoint.y < topY) {
				scrollPoint.y = topY;
			} else {
				float bottomY = getBottomYCoordinate();
				if (scrollPoint.y > bottomY) {
					scrollPoint.y = bottomY;
				}
			}
		}
		for (SlotInfo slot : slots) {
			if (visibleRect.intersects((int)slot.bounds.left, (int)slot.bounds.top, (int)slot.bounds.right, (int)slot.bounds.bottom)) {
				for (AttributeBinding pos : slot.bindings) {
					if (!RectF.intersects(visibleRect, pos.bounds)) {
						continue;
					}
					int currentState = hitTestZone(pos);
					if (currentState == 0) continue;
					boolean stateChanged = hitState != currentState;
					hitState = currentState;
					// Notifies only on a change of row or of zone, so scrolling within one segment
					// does not resend onVertexSelected but still sends onProgressChanged below.
					if (selectedVertex != pos || stateChanged) {
						selectedVertex = pos;
						if (onSelectListener != null) {
							if (!pos.isAddButton) {
								onSelectListener.onVertexSelected(pos.shape.getId(), pos.curve, selectType);
							} else {
								// The top add button has no previous row and reports false; the
								// bottom one reports true.
								if (pos.prev == null) {
									onSelectListener.onAddRequested(false);
								} else {
									onSelectListener.onAddRequested(true);
								}
							}
						}
					}
					if (hitState == 2 && !selectedVertex.isAddButton) {
						if (currentState == 2 && !pos.isAddButton) {
							// Zone 2 lies strictly between start and end, so the span here is
							// positive; scroll y 186 in a 156 to 216 segment reports 0.5.
							float p = (scrollPoint.y - pos.start.y) / pos.verticalSpan();
							if (onSelectListener != null) {
								onSelectListener.onProgressChanged(selectedVertex.shape.getId(), selectedVertex.curve, p);
							}
						}
					}
				}
			}
		}
		invalidate();
	}
	/**
	 * Inverse of the mapping in updateBounds: the scroll amount that puts scroll y where it is
	 * now.
	 */
	public float getCurrentScrollPos() {
		return scrollPoint.y - scrollOffset;
	}
	
	public void resetSelectType() {
		selectType = 0;
		invalidate();
	}
	
	public void setOnSelectListener(OnSelectListener listener) {
		this.onSelectListener = listener;
	}
	public void setSelectType(int selectType) {
		if (this.selectType != selectType) {
			this.selectType = selectType;
			invalidate();
		}
	}
	/**
	 * Finds the row for vertexNo in a slot whose shape id equals shapePos, focuses it and returns
	 * its end y minus scrollOffset. vertexNo -1 picks the slot's last row when that row has a
	 * curve. An already selected match returns at once without a callback; a selection on another
	 * shape is dropped first. With no match the current scroll amount is returned.
	 */
	public float scrollToVertex(int shapePos, int vertexNo, boolean requestInvalidate) {
		boolean alreadySelected = false;
		if (selectedVertex != null && selectedVertex.shape != null && selectedVertex.curve != null) {
			alreadySelected = selectedVertex.shape.getId() == shapePos && selectedVertex.curve.vertexNo == vertexNo;
		}
		if (alreadySelected) {
			return selectedVertex.end.y - scrollOffset;
		} else {
			if (selectedVertex != null && selectedVertex.shape.getId() != shapePos) {
				selectedVertex = null;
			}
		}
		for (SlotInfo slot : slots) {
			if (shapePos == slot.shape.getId()) {
				int pos = 0;
				for (AttributeBinding vertexPos : slot.bindings) {
					pos++;
					if (vertexPos.curve != null) {
						if (vertexNo == vertexPos.curve.vertexNo || (vertexNo == -1 && pos == slot.bindings.size())) {
							focusVertex(vertexPos);
							if (requestInvalidate) {
								if (onSelectListener != null) {
									// The listener is told only when requestInvalidate is true.
									onSelectListener.onVertexSelected(shapePos, vertexPos.curve, selectType);
								}
							}
							return selectedVertex.end.y - scrollOffset;
						}
					}
				}
			}
		}
		return scrollPoint.y - scrollOffset;
	}
	/**
	 * Moves the focus onto the slot's first row, which for an open path is the top add button;
	 * closed or empty slots only log, and only the first slot with the id is handled.
	 */
	public void addVertexAtStart(int shapeId) {
		for (SlotInfo slot : slots) {
			if (slot.shape.getId() == shapeId) {
				if (slot.shape.isClosed()) {
					AppLogger.error("PathIndicatorView", "shape is closed so cannot to add vertex");
				} else {
					if (slot.bindings.size() < 1) {
						AppLogger.error("PathIndicatorView", "vertexpos is empty");
					} else {
						AttributeBinding pos = slot.bindings.get(0);
						focusVertex(pos);
					}
				}
				break;
			}
		}
	}
	/**
	 * Moves the focus onto the slot's last row, which for an open path is the bottom add button;
	 * closed or empty slots only log.
	 */
	public void addVertexAtEnd(int shapeId) {
		for (SlotInfo slot : slots) {
			if (slot.shape.getId() == shapeId) {
				if (slot.shape.isClosed()) {
					AppLogger.error("PathIndicatorView", "shape is closed so cannot to add vertex");
				} else {
					if (slot.bindings.size() < 1) {
						AppLogger.error("PathIndicatorView", "vertexpos is empty");
					} else {
						AttributeBinding pos = slot.bindings.get(slot.bindings.size() - 1);
						focusVertex(pos);
					}
				}
				break;
			}
		}
	}
	/**
	 * Selects a row on its point: hitState 1 and scroll y on its point centre, redrawing only when
	 * the y moves. Returns the absolute scroll y, not a scroll amount; a row already focused on
	 * its point returns at once.
	 */
	public float focusVertex(AttributeBinding select) {
		if (selectedVertex == select && hitState == 1) {
			return scrollPoint.y;
		}
		float v = select.end.y + pointRadius;
		selectedVertex = select;
		hitState = 1;
		if (scrollPoint.y != v) {
			scrollPoint.y = v;
			invalidate();
		}
		return scrollPoint.y;
	}
	
	/**
	 * Highlights a handle of the current selection only: true gives selectType 1, the handle
	 * below, false gives 2, the handle above; any other row is logged and ignored.
	 */
	public void selectVertex(AttributeBinding vertexPos, boolean selectHandle1) {
		if (vertexPos != selectedVertex) {
			AppLogger.error("PathIndicatorView", "vertexPos is not equal to currentselectpos");
			return;
		}
		setSelectType(selectHandle1 ? 1: 2);
	}
	/**
	 * Highlights a handle on the row whose curve has vertexNo, without moving focus; the callback
	 * fires only if invoke is set and that row is the selection, since selectVertex ignores other
	 * rows. The labelled break stops at the first match across all slots.
	 */
	public void selectByCurve(int shapePos, int vertexNo, boolean selectStart, boolean invoke) {
		loop:
		for (SlotInfo slot : slots) {
			if (shapePos == slot.shape.getId()) {
				for (AttributeBinding v : slot.bindings) {
					if (v.curve != null) {
						if (vertexNo == v.curve.vertexNo) {
							selectVertex(v, selectStart);
							if (invoke && v == selectedVertex) {
								if (onSelectListener != null) {
									onSelectListener.onHandleSelected(shapePos, v.curve, selectStart);
								}
							}
							break loop;
						}
					}
				}
			}
		}
	}
}
