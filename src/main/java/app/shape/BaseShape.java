/*
 * Holds the transform state of an editable picture item: position, anchor, rotation, skew and
 * scale. It turns that state into a local-to-screen matrix and its inverse. updatePath first
 * combines the outer transform with these parts, then calls setBounds to rebuild eight selection
 * handles around the local bounds, sized against the current matrix scale so they keep a constant
 * on-screen size. Screen points are mapped into local space through the inverse before hitTest,
 * and handle points are mapped back out through the matrix. setRotation, setPointXY, offsetBy,
 * applyMatrix and applyProperties rebuild the matrix themselves. setPosition, moveBy and
 * setAnchorOffset only store values. Handle rectangles are in local coordinates, so drawing code
 * must concat getMatrix first.
 */
package app.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.airbnb.lottie.model.content.EntityGroupKey;
import com.airbnb.lottie.persist.CubicCurveData;
import com.airbnb.lottie.persist.SkewXY;
import com.airbnb.lottie.value.ScaleXY;
import com.elrirel.R;

import app.geometry.MathUtils;
import app.geometry.MiscUtils;

import app.util2.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Picture item with path.
 *
 */
public abstract class BaseShape implements EditableShape {

    public RectF bounds = new RectF();
    public boolean closed = false;

    public void applyMap(Map<String, Object> properties) {
    }
    public static int defaultColor = Color.BLUE;
    public Path path;
    public ScaleXY scale = new ScaleXY();
    public PointF position = new PointF();

    public SkewXY skew = new SkewXY();

    public float rotation;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int color;
    public boolean visible = true;
    public boolean selected = false;

    @Override
    public void setSelected(boolean active) {
        hovered = active;
    }

    @Override
    public CubicCurveData getFirst() {
        return null;
    }

    @Override
    public CubicCurveData getCurveData() {
        return null;
    }

    public boolean locked = false;
    public final RectF shapeBounds = new RectF();
    public final RectF handleBounds = new RectF();
    public int id;
    /**
     * Outer matrix from the constructor or applyMatrix, held by reference; updatePath copies it
     * into matrix as the starting point of every rebuild.
     */
    public Matrix transform = new Matrix();
    /**
     * Extra divisor, next to the matrix scale, for the on-screen size of handles and the anchor
     * marker; setWidth stores its argument here.
     */
    public float zoom = 1f;
    /**
     * Added to position in the translation step of updatePath and applyTransform;
     * CircleShape.fromProperties fills it from the composition's 3D point.
     */
    public PointF anchorOffset = new PointF();
    public boolean hovered = false;
    public Paint outlinePaint = new Paint();
    public Paint highlightPaint = new Paint();
    public static final Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by every shape and rewritten by each setBounds call in that shape's local units, so
     * it matches only the shape whose bounds were set last.
     */
    public static float largeHandleSize = MathUtils.getScreenDensity() * 10;
    public static float handleRadius = MathUtils.getScreenDensity() * 6;
    public Context context;
    /**
     * Shared by every shape: CircleShape.drawShape rewrites it on each draw so strokes stay about
     * one density pixel on screen, and later constructors read whatever value it last held.
     */
    public static float strokeWidth = MathUtils.getScreenDensity() * 1;
    /**
     * Screen-to-local mapping, recomputed by updatePath as the inverse of matrix and used by
     * moveTo and toLocalPoint.
     */
    public Matrix inverseMatrix = new Matrix();
    /**
     * Local-to-screen mapping composed by updatePath; setOrigin, mapPoint and the draw methods
     * read it through getMatrix.
     */
    public Matrix matrix = new Matrix();

    /**
     * Pivot for rotation, skew and scale, in local coordinates; getPosition hands out this same
     * object, so callers that change it change the shape.
     */
    public PointF anchorPoint = new PointF();

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Reused map that getProperties refills on each call, so its values are the shape's live
     * objects.
     */
    public Map<String, Object> properties = new HashMap<>();

    public final Matrix transformInverse = new Matrix();
    public final Matrix anchorInverse = new Matrix();

    /**
     * Конструктор
     */
    public BaseShape(int id, Matrix wholeMatrix, Context context) {
        // matrix and inverseMatrix stay identity until updatePath runs; transform keeps the
        // caller's matrix object, not a copy.
        this.id = id;
        this.context = context;
        color = Color.BLUE;
        paint.setColor(Color.BLUE);
        // Takes the value strokeWidth holds at construction time, which may already have been
        // scaled by an earlier CircleShape draw.
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        outlinePaint.setColor(defaultColor);
        outlinePaint.setStrokeWidth(1);
        outlinePaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setColor(Color.RED);
        highlightPaint.setStrokeWidth(2);
        highlightPaint.setStyle(Paint.Style.STROKE);
        transform = wholeMatrix;
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
    }

    @Override
    public void invalidate() {

    }

    @Override
    public CubicCurveData transformCurve(CubicCurveData curve) {
        return null;
    }

    @Override
    public void setCurveData(CubicCurveData data, float x, float y) {
    }

    @Override
    public PointF getPointOnCurve(float t, CubicCurveData curve, boolean start) {
        return null;
    }

    @Override
    public void applyNode(NodeState oldState1, boolean shift, float x, float y) {
    }

    @Override
    public CubicCurveData copyCurve(CubicCurveData curveData) {
        return null;
    }

    @Override
    public CubicCurveData flipCurve(CubicCurveData curveData) {
        return null;
    }

    /**
     * The value goes into zoom, not into any width field, and the handle rectangles are rebuilt
     * because their size is divided by zoom.
     */
    @Override
    public void setWidth(float v) {
        zoom = v;
        setBounds(shapeBounds);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public float getScale() {
        return scale.getScaleY();
    }

    @Override
    public float getScaleX() {
        return scale.getScaleX();
    }

    @Override
    public float getScaleY() {
        return scale.getScaleY();
    }

    @Override
    public float getAngle() {
        return rotation;
    }

    @Override
    public PointF getPosition() {
        return anchorPoint;
    }

    /**
     * Only stores the anchor. Unlike moveBy it neither rebuilds the matrix nor invalidates, so
     * the caller must call updatePath for the move to take effect.
     */
    @Override
    public void setPosition(float x, float y) {
        if (anchorPoint.x == x && anchorPoint.y == y) {
            return;
        }
        anchorPoint.set(x, y);
    }

    /**
     * Behaves like setPosition but also calls invalidate, which is empty here; x and y replace the
     * anchor instead of being added to it, and the matrix is not rebuilt.
     */
    @Override
    public void moveBy(float x, float y) {
        if (anchorPoint.x == x && anchorPoint.y == y) {
            return;
        }
        anchorPoint.set(x, y);
        invalidate();
    }

    /**
     * For a negative index the node carries state nine and a copy of the top-left bounds point,
     * converted to screen coordinates by setOrigin.
     */
    @Override
    public NodeState getNode(int index) {
        final NodeState state = new NodeState();
        state.shape = this;
        if (index < 0) {
            state.setStateNine();
            state.point = new PointF(topLeftPoint.x, topLeftPoint.y);
        }
        setOrigin(state.point);
        return state;
    }

    /**
     * Overwrites the given point in place, mapping it from local to screen coordinates through the
     * composed matrix.
     */
    @Override
    public void setOrigin(PointF x) {
        MiscUtils.mapPoint(x, getMatrix());
    }

    /**
     * Returns a new mapped point and leaves the argument unchanged; a null point gives null.
     */
    public PointF toScreenPoint(final PointF point) {
        if (point == null) {
            return null;
        }
        return mapPoint(point.x, point.y);
    }

    /**
     * Copies the argument first, so the caller's point is not overwritten by the in-place inverse
     * mapping.
     */
    public PointF toLocalPoint(PointF pointF) {
        PointF result = new PointF(pointF.x, pointF.y);
        moveTo(result);
        return result;
    }

    /**
     * Overwrites the point in place, mapping it from screen to local coordinates through the
     * inverse matrix.
     */
    @Override
    public void moveTo(PointF point) {
        MiscUtils.mapPoint(point, getInverseMatrix());
    }

    public Matrix getInverseMatrix() {
        return inverseMatrix;
    }

    @Override
    public void drawOutline(Canvas canvas) {
        PointF anchor = anchorPoint;
        canvas.save();
        Matrix matrix = getMatrix();
        canvas.concat(matrix);

        // The canvas is already scaled by the matrix, so sizes are divided by this factor to keep
        // the marker a fixed size on screen.
        float scale = MathUtils.getMatrixScale(matrix) * zoom;

        loadAnchorBitmap(context);
        // Example: density 2 and a combined scale of 2 give (int)(30 / 2) = 15. The static field
        // is shared, so each shape's draw overwrites it.
        anchorRadius = (int) (AppUtils.getDensity() * 15 / scale);
        if (anchorBitmap != null) {
            sourceRect.set(0, 0, anchorBitmap.getWidth(), anchorBitmap.getHeight());
            // Integer division: a radius of 15 gives a pad of 7. The pad is then raised to at
            // least one density unit, so the marker never shrinks to nothing at high zoom.
            float pad = anchorRadius / 2;
            if (pad < AppUtils.getDensity())
                pad = AppUtils.getDensity();
            destRect.set((int) (anchor.x - pad), (int) (anchor.y - pad),
                    (int) (anchor.x + pad), (int) (anchor.y + pad));
            canvas.drawBitmap(anchorBitmap, sourceRect, destRect, anchorPaint);
        }

        canvas.restore();
    }

    @Override
    public PointF mapPoint(float x, float y) {
        final PointF translate = new PointF(x, y);

        setOrigin(translate);
        return translate;

    }

    @Override
    public void updatePath() {
        // Starting from a fresh copy of the outer transform keeps repeated calls from stacking the
        // shape's own transforms.
        matrix.set(transform);
        inverseMatrix.reset();

        // Apply transforms
        matrix.preTranslate(position.x + anchorOffset.x, position.y + anchorOffset.y);
        // Each pre-call acts on points before the ones above it, so a local point is scaled, then
        // skewed, then rotated about the anchor, then translated, then mapped by transform.
        // Example: scale 2 about anchor (0,0) with position (10,0) sends local (1,0) to (12,0)
        // before the outer transform. Identity steps are skipped.
        if (rotation != 0) {
            matrix.preRotate(rotation, anchorPoint.x, anchorPoint.y);
        }
        if (skew.getXRotation() != 0 || skew.getYRotation() != 0) {
            matrix.preSkew(skew.getXRotation(), skew.getYRotation(), anchorPoint.x, anchorPoint.y);
        }
        if (scale.getScaleX() != 1 || scale.getScaleY() != 1) {
            matrix.preScale(scale.getScaleX(), scale.getScaleY(), anchorPoint.x, anchorPoint.y);
        }

        // Invert matrix
        matrix.invert(inverseMatrix);
        // Handle sizes depend on the finished matrix's scale, so bounds are rebuilt only after the
        // matrix is final.
        setBounds(shapeBounds);
    }

    @Override
    public void setMirrored(boolean mirrored) {
        visible = mirrored;
    }

    public void setAnchorOffset(PointF corrected) {
        anchorOffset.set(corrected);
    }

    /**
     * Position, skew, scale and anchor go in as the shape's own objects, so later edits to the
     * shape show through the returned map; rotation is boxed as a Float snapshot.
     */
    @Override
    public Map<String, Object> getProperties() {
        properties.put("t", position);
        properties.put("r", rotation);
        properties.put("skew", skew);
        properties.put("s", scale);
        properties.put("a", anchorPoint);
        return properties;
    }

    /**
     * x and y become the new horizontal and vertical scale factors, replacing the old ScaleXY
     * object, and the matrix is rebuilt.
     */
    @Override
    public void offsetBy(float x, float y) {
        scale = new ScaleXY(x, y);
        updatePath();
        invalidate();
    }

    /**
     * Returns the position object itself, not the anchor, and not a copy.
     */
    @Override
    public PointF getCenter() {
        return position;
    }

    /**
     * Reports the horizontal scale factor, while getScale reports the vertical one.
     */
    @Override
    public float getZoom() {
        return scale.getScaleX();
    }

    /**
     * Corners and edge midpoints of the local bounds, refilled by setBounds and read by hitTest
     * and getNode.
     */
    public final PointF topLeftPoint = new PointF();
    public final PointF topCenterPoint = new PointF();
    public final PointF topRightPoint = new PointF();
    public final PointF rightCenterPoint = new PointF();

    public final PointF bottomRightPoint = new PointF();
    public final PointF bottomCenterPoint = new PointF();
    public final PointF bottomLeftPoint = new PointF();
    public final PointF leftCenterPoint = new PointF();

    /**
     * Each reference point has a drawn handle square of side twice handleRadius and a hit square
     * (anchor) of side four times handleRadius, both centred on the point.
     */
    public final RectF topLeftHandle = new RectF();
    public final RectF topLeftAnchor = new RectF();
    public final RectF topCenterHandle = new RectF();
    public final RectF topCenterAnchor = new RectF();
    public final RectF topRightHandle = new RectF();
    public final RectF topRightAnchor = new RectF();
    public final RectF rightCenterHandle = new RectF();
    public final RectF rightCenterAnchor = new RectF();
    public final RectF bottomRightHandle = new RectF();
    public final RectF bottomRightAnchor = new RectF();
    public final RectF bottomCenterHandle = new RectF();
    public final RectF bottomCenterAnchor = new RectF();
    public final RectF bottomLeftHandle = new RectF();
    public final RectF bottomLeftAnchor = new RectF();
    public final RectF leftCenterHandle = new RectF();
    public final RectF leftCenterAnchor = new RectF();

    @Override
    public void setRotation(float newRotation) {
        // The matrix is rebuilt only when the angle actually changes.
        if (rotation != newRotation) {
            rotation = newRotation;
            updatePath();
            invalidate();
        }
    }

    /**
     * Sets the selected flag, which CircleShape.drawShape checks before drawing handles and the
     * outline box.
     */
    @Override
    public void setStroked(boolean value) {
        selected = value;
    }

    @Override
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public void setPointXY(float x, float y) {
        // The matrix is rebuilt only when the position actually changes.
        if (position.x == x && position.y == y) {
            return;
        }
        position.x = x;
        position.y = y;
        updatePath();
        invalidate();
    }

    /**
     * Expects a non-null point1. The scale object is taken over by reference, and the matrix is
     * rebuilt once at the end.
     */
    public void applyProperties(EntityGroupKey spec) {
        scale = spec.valueCallback;
        rotation = spec.angle;
        position.set(spec.point1.x, spec.point1.y);
        // A missing skew is replaced by a new SkewXY rather than keeping the previous one.
        if (spec.skew != null) skew = spec.skew;
        else skew = new SkewXY();
        // Without point2 the previous anchor is kept.
        if (spec.point2 != null) {
            anchorPoint.set(spec.point2.x, spec.point2.y);
        }
        updatePath();
    }

    @Override
    public boolean hasVertex(int index) {
        return false;
    }

    /**
     * Example: bounds (10,20)-(110,70) give top-centre (60,20), right-centre (110,45) and
     * bottom-left (10,70).
     */
    public void setBounds(RectF bounds1) {
        shapeBounds.set(bounds1);
        float width = bounds1.width();
        float height = bounds1.height();
        float x = bounds1.left;
        float y = bounds1.top;

        final float halfWidth = width / 2;
        final float halfHeight = height / 2;

        // top
        topLeftPoint.set(x, y);
        topCenterPoint.set(topLeftPoint.x + halfWidth, y);
        topRightPoint.set(topLeftPoint.x + width, topLeftPoint.y);
        rightCenterPoint.set(topLeftPoint.x + width, topLeftPoint.y + halfHeight);
        // bottom
        bottomRightPoint.set(topLeftPoint.x + width, topLeftPoint.y + height);
        bottomCenterPoint.set(topLeftPoint.x + halfWidth, topLeftPoint.y + height);
        bottomLeftPoint.set(topLeftPoint.x + 0, topLeftPoint.y + height);
        leftCenterPoint.set(topLeftPoint.x + 0, topLeftPoint.y + halfHeight);

        // Handle sizes are divided by matrix scale times zoom so they keep the same on-screen size
        // whatever the shape's transform.
        float scale = zoom * MathUtils.getMatrixScale(matrix);

        // Example: density 3 and a combined scale of 1.5 give a radius of 12 local units; a
        // top-left point (10,20) then gets handle (-2,8)-(22,32) and hit square (-14,-4)-(34,44).
        handleRadius = MathUtils.getScreenDensity() * 6 / scale;
        topLeftHandle.set(topLeftPoint.x - handleRadius, topLeftPoint.y - handleRadius,
                topLeftPoint.x + handleRadius, topLeftPoint.y + handleRadius);
        topLeftAnchor.set(topLeftPoint.x - handleRadius * 2, topLeftPoint.y - handleRadius * 2,
                topLeftPoint.x + handleRadius * 2, topLeftPoint.y + handleRadius * 2);

        topCenterHandle.set(topCenterPoint.x - handleRadius, topCenterPoint.y - handleRadius,
                topCenterPoint.x + handleRadius, topCenterPoint.y + handleRadius);
        topCenterAnchor.set(topCenterPoint.x - handleRadius * 2, topCenterPoint.y - handleRadius * 2,
                topCenterPoint.x + handleRadius * 2, topCenterPoint.y + handleRadius * 2);

        topRightHandle.set(topRightPoint.x - handleRadius, topRightPoint.y - handleRadius,
                topRightPoint.x + handleRadius, topRightPoint.y + handleRadius);
        topRightAnchor.set(topRightPoint.x - handleRadius * 2, topRightPoint.y - handleRadius * 2,
                topRightPoint.x + handleRadius * 2, topRightPoint.y + handleRadius * 2);

        rightCenterHandle.set(rightCenterPoint.x - handleRadius, rightCenterPoint.y - handleRadius,
                rightCenterPoint.x + handleRadius, rightCenterPoint.y + handleRadius);
        rightCenterAnchor.set(rightCenterPoint.x - handleRadius * 2, rightCenterPoint.y - handleRadius * 2,
                rightCenterPoint.x + handleRadius * 2, rightCenterPoint.y + handleRadius * 2);

        bottomRightHandle.set(bottomRightPoint.x - handleRadius, bottomRightPoint.y - handleRadius,
                bottomRightPoint.x + handleRadius, bottomRightPoint.y + handleRadius);
        bottomRightAnchor.set(bottomRightPoint.x - handleRadius * 2, bottomRightPoint.y - handleRadius * 2,
                bottomRightPoint.x + handleRadius * 2, bottomRightPoint.y + handleRadius * 2);

        bottomCenterHandle.set(bottomCenterPoint.x - handleRadius, bottomCenterPoint.y - handleRadius,
                bottomCenterPoint.x + handleRadius, bottomCenterPoint.y + handleRadius);

        bottomCenterAnchor.set(bottomCenterPoint.x - handleRadius * 2, bottomCenterPoint.y - handleRadius * 2,
                bottomCenterPoint.x + handleRadius * 2, bottomCenterPoint.y + handleRadius * 2);

        bottomLeftHandle.set(bottomLeftPoint.x - handleRadius, bottomLeftPoint.y - handleRadius,
                bottomLeftPoint.x + handleRadius, bottomLeftPoint.y + handleRadius);
        bottomLeftAnchor.set(bottomLeftPoint.x - handleRadius * 2, bottomLeftPoint.y - handleRadius * 2,
                bottomLeftPoint.x + handleRadius * 2, bottomLeftPoint.y + handleRadius * 2);

        leftCenterHandle.set(leftCenterPoint.x - handleRadius, leftCenterPoint.y - handleRadius,
                leftCenterPoint.x + handleRadius, leftCenterPoint.y + handleRadius);
        leftCenterAnchor.set(leftCenterPoint.x - handleRadius * 2, leftCenterPoint.y - handleRadius * 2,
                leftCenterPoint.x + handleRadius * 2, leftCenterPoint.y + handleRadius * 2);
    }

    /**
     * Keeps the caller's matrix object, so later edits to it take effect only at the next
     * updatePath.
     */
    @Override
    public void applyMatrix(Matrix matrix1) {
        transform = matrix1;
        updatePath();
        invalidate();
    }

    static {
        // Dash and gap are each five density units; the stroke width is the value strokeWidth has
        // when the class loads.
        float dash1 = 5 * AppUtils.getDensity();
        float dash2 = 5 * AppUtils.getDensity();
        dashPaint.setStrokeWidth(strokeWidth);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setPathEffect(new DashPathEffect(new float[] { dash1, dash2 }, 0));
    }

    @Override
    public void moveNode(PointF point, float x, float y, NodeState state, boolean shift) {
    }

    public static Bitmap anchorBitmap;
    public Rect sourceRect = new Rect();
    public Rect destRect = new Rect();
    public static int anchorRadius;
    public static Paint anchorPaint;
    static {
        anchorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        anchorRadius = (int) (AppUtils.getDensity() * 15);
    }

    /**
     * Decodes the drawable once and caches it in a static field; on later calls the context is
     * ignored.
     */
    public static Bitmap loadAnchorBitmap(Context context) {
        if (anchorBitmap != null) {
            return anchorBitmap;
        }
        anchorBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.anchorpt);
        return anchorBitmap;
    }

    @Override
    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * Expects a canvas already concatenated with getMatrix. Each handle is filled when hint is in
     * its state (five to twelve, clockwise from top-left, matching hitTest) and outlined
     * otherwise; outlinePaint keeps the last style set.
     */
    public void drawHandles(Canvas canvas, NodeState hint) {
        // Draw top left
        if (hint != null && hint.isStateFive()) {
            outlinePaint.setStyle(Paint.Style.FILL);
        } else {
            outlinePaint.setStyle(Paint.Style.STROKE);
        }
        canvas.drawRect(topLeftHandle, outlinePaint);
        // Draw top center
        if (hint != null && hint.isStateSix()) {
            outlinePaint.setStyle(Paint.Style.FILL);
        } else {
            outlinePaint.setStyle(Paint.Style.STROKE);
        }
        canvas.drawRect(topCenterHandle, outlinePaint);
        // Draw top right
        if (hint != null && hint.isStateSeven()) {
            outlinePaint.setStyle(Paint.Style.FILL);
        } else {
            outlinePaint.setStyle(Paint.Style.STROKE);
        }
        // The top-right handle is drawn as a circle of radius handleRadius instead of a square.
        canvas.drawCircle(topRightHandle.centerX(), topRightHandle.centerY(), topRightHandle.width() / 2, outlinePaint);

        // Draw right center
        if (hint != null && hint.isStateEight()) {
            outlinePaint.setStyle(Paint.Style.FILL);
        } else {
            outlinePaint.setStyle(Paint.Style.STROKE);
        }
        canvas.drawRect(rightCenterHandle, outlinePaint);
        // Draw bottom right
        if (hint != null && hint.isStateNine()) {
            outlinePaint.setStyle(Paint.Style.FILL);
        } else {
            outlinePaint.setStyle(Paint.Style.STROKE);
        }
        canvas.drawRect(bottomRightHandle, outlinePaint);
        // Draw bottom center
        if (hint != null && hint.isStateTen()) {
            outlinePaint.setStyle(Paint.Style.FILL);
        } else {
            outlinePaint.setStyle(Paint.Style.STROKE);
        }
        canvas.drawRect(bottomCenterHandle, outlinePaint);
        // Draw bottom left
        if (hint != null && hint.isStateEleven()) {
            outlinePaint.setStyle(Paint.Style.FILL);
        } else {
            outlinePaint.setStyle(Paint.Style.STROKE);
        }
        canvas.drawRect(bottomLeftHandle, outlinePaint);
        // Draw left center
        if (hint != null && hint.isStateTwelve()) {
            outlinePaint.setStyle(Paint.Style.FILL);
        } else {
            outlinePaint.setStyle(Paint.Style.STROKE);
        }
        canvas.drawRect(leftCenterHandle, outlinePaint);
    }

    /**
     * x and y must already be local coordinates. Returns a node for the first hit square
     * containing the point, state four for a point inside the bounds, or null otherwise.
     */
    public NodeState hitTest(float x, float y) {
        NodeState state = new NodeState();
        PointF handlePoint;
        // Checked in fixed order, so where hit squares overlap on a small shape the earlier one
        // wins. Example: with radius 6 and width 10, the top-left square reaches x = 12 and covers
        // the top-centre point at x = 5, so a touch at (5,0) selects top-left.
        if (topLeftAnchor.contains(x, y)) {
            handlePoint = topLeftPoint;
            state.setStateFive();
        } else if (topCenterAnchor.contains(x, y)) {
            handlePoint = topCenterPoint;
            state.setStateSix();
        } else if (topRightAnchor.contains(x, y)) {
            handlePoint = topRightPoint;
            state.setStateSeven();
        } else if (rightCenterAnchor.contains(x, y)) {
            handlePoint = rightCenterPoint;
            state.setStateEight();
        } else if (bottomRightAnchor.contains(x, y)) {
            handlePoint = bottomRightPoint;
            state.setStateNine();
        } else if (bottomCenterAnchor.contains(x, y)) {
            handlePoint = bottomCenterPoint;
            state.setStateTen();
        } else if (bottomLeftAnchor.contains(x, y)) {
            handlePoint = bottomLeftPoint;
            state.setStateEleven();
        } else if (leftCenterAnchor.contains(x, y)) {
            handlePoint = leftCenterPoint;
            state.setStateTwelve();
        } else {
            handlePoint = null;
        }
        // The node carries a copy of the handle point converted to screen coordinates, so the
        // shape's own reference points stay in local space.
        if (handlePoint != null) {
            state.point = new PointF(handlePoint.x, handlePoint.y);
            setOrigin(state.point);
            state.shape = this;
            return state;
        }
        // Inside the shape but not on a handle
        if (shapeBounds.contains(x, y)) {
            state.point = new PointF(topLeftPoint.x, topLeftPoint.y);
            setOrigin(state.point);
            state.setStateFour();
            state.shape = this;
            return state;
        }
        return null;
    }

    /**
     * Applies the same translate, rotate, skew and scale sequence as updatePath onto a matrix the
     * caller owns, pivoting on the given point. That parameter hides the anchor field, and the
     * caller's starting matrix is not reset.
     */
    public void applyTransform(Matrix localCheckMatrix, PointF anchorPoint) {
        localCheckMatrix.preTranslate(position.x + anchorOffset.x, position.y + anchorOffset.y);
        if (rotation != 0) {
            localCheckMatrix.preRotate(rotation, anchorPoint.x, anchorPoint.y);
        }
        if (skew.getXRotation() != 0 || skew.getYRotation() != 0) {
            localCheckMatrix.preSkew(skew.getXRotation(), skew.getYRotation(), anchorPoint.x, anchorPoint.y);
        }
        if (scale.getScaleX() != 1 || scale.getScaleY() != 1) {
            localCheckMatrix.preScale(scale.getScaleX(), scale.getScaleY(), anchorPoint.x, anchorPoint.y);
        }
    }

    /**
     * Same reference counts as equal; one null does not. Otherwise each axis must differ by less
     * than 2: (0,0) and (1.9,1.9) match, (0,0) and (2,0) do not.
     */
    public boolean isSamePoint(PointF pathPoint, PointF lastPoint) {
        if (pathPoint == lastPoint) return true;
        if (pathPoint == null || lastPoint == null) return false;
        if (Math.abs(pathPoint.x - lastPoint.x) >= 2)
            return false;
        return !(Math.abs(pathPoint.y - lastPoint.y) >= 2);
    }
}
