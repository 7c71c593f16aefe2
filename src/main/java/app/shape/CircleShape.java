/*
 * Ellipse item whose local geometry is the box from (0,0) to width by height, placed on screen by
 * the base class transform. fromProperties converts stored composition data to pixel coordinates,
 * applies the transform parts and then sets the size, which rebuilds bounds and matrix.
 * createContent goes the other way, producing normalized position, anchor and, on request,
 * normalized size. Drawing shows only the selection box and handles, and only when the shape is
 * selected and the hint targets it. Touch points are mapped into local space before the base
 * hitTest.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

import com.airbnb.lottie.animation.keyframe.AbstractKeyframeContext;
import com.airbnb.lottie.animation.keyframe.KeyframeContext;
import com.airbnb.lottie.model.content.CircleShapeData;
import com.airbnb.lottie.model.content.EntityGroupKey;
import com.airbnb.lottie.persist.CubicCurveData;
import com.airbnb.lottie.value.ScaleXY;
import com.elrirel.data.MySize;

import app.geometry.MathUtils;

import app.util2.ListUtils;

import java.util.List;

public class CircleShape extends BaseShape {

    /**
     * Size of the local box anchored at (0,0); setSize stores it and rebuilds bounds and matrix.
     */
    public float width;
    public float height;
    /**
     * Scratch rectangle reused by drawShape for the selection box.
     */
    public final RectF circleBounds = new RectF();

    @Override
    public RectF getBounds() {
        return shapeBounds;
    }

    public CircleShape(int id, Context context) {
        super(id, MathUtils.identityMatrix, context);
        closed = true;
    }

    /**
     * Создание из свойств Lottie
     */
    public static CircleShape fromProperties(EntityGroupKey mycontent, AbstractKeyframeContext weComposition, Context context, PointF stableAnchor) {
        MySize sizef = weComposition.getSize();
        // Shape data is realized at the composition's pixel size, so the returned width and height
        // are in pixels.
        CircleShapeData circleShapeData = (CircleShapeData) mycontent.shapeData.realize(sizef.width, sizef.height);
        final CircleShape shape = new CircleShape(mycontent.index, context);
        shape.setSelected(mycontent.closed);
        PointF point1 = new PointF(mycontent.point1.x, mycontent.point1.y);
        point1.set(point1.x, point1.y);

        // The stored position becomes pixel coordinates and is passed as point1, which
        // applyProperties copies into position.
        PointF resultAnchor = weComposition.toPixelPoint(point1);
        PointF pointF1 = null;
        if (mycontent.point2 != null) {
            pointF1 = new PointF(mycontent.point2.x, mycontent.point2.y);
            // When stableAnchor is non-null the anchor is used as stored, without pixel
            // conversion.
            if (stableAnchor == null) {
                pointF1 = weComposition.toPixelPoint(pointF1);
            }
        }
        if (mycontent.point3D != null) {
            PointF corrected = weComposition.toPixelPoint(mycontent.point3D.toPointF());
            shape.setAnchorOffset(corrected);
        }
        shape.setFilled(true);
        // A fresh key carries the pixel-space values so the incoming content is left unchanged.
        EntityGroupKey content = new EntityGroupKey(mycontent.index, mycontent.shapeData, mycontent.valueCallback,
                resultAnchor, pointF1,
                mycontent.angle, mycontent.skew);
        shape.applyProperties(content);
        // Called after applyProperties so the final updatePath inside setSize sees both the
        // transform parts and the new bounds.
        shape.setSize(circleShapeData.getWidth(), circleShapeData.getHeight());
        return shape;
    }

    @Override
    public void reset() {

    }

    @Override
    public void closePath() {

    }

    @Override
    public boolean isCurved() {
        return false;
    }

    @Override
    public List<Pair<CubicCurveData, Integer>> findCurvesNear(PointF point) {
        return null;
    }

    @Override
    public void updatePath() {
        super.updatePath();
    }

    @Override
    public List<ShapePath> getVertices() {
        return ListUtils.getScratchList();
    }

    @Override
    public PointF getPointOnCurve(float t, CubicCurveData curve, boolean start) {
        return null;
    }

    @Override
    public void updateNode(PointF previous, float pathPercent, float x, NodeState nodeState) {
    }

    /**
     * The touch point is converted from screen to local coordinates first, because hitTest
     * compares against local hit squares.
     */
    @Override
    public NodeState pickVertex(float x, float y, int radius) {
        final PointF point = new PointF(x, y);
        moveTo(point);
        return hitTest(point.x, point.y);
    }

    /**
     * Resets the bounds to the local box; handle sizes computed here use the matrix as it stands
     * and are refreshed by the following updatePath in setSize.
     */
    public final void updateBoundsRect() {
        shapeBounds.set(0, 0, width, height);
        setBounds(shapeBounds);
    }

    public boolean setFilled(boolean fill) {
        return true;
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    /**
     * Example: setSize(100, 50) sets bounds to (0,0)-(100,50), with right-centre point (100,25).
     */
    public void setSize(float width, float height1) {
        this.width = width;
        this.height = height1;
        updateBoundsRect();
        updatePath();
    }
    @Override
    public int getVertexCount() {
        return 4;
    }


    @Override
    public void drawShape(Canvas canvas, NodeState hint, int width) {

        canvas.save();

        canvas.concat(getMatrix());
        float scale = MathUtils.getMatrixScale(matrix) * zoom;

        // Example: density 2, matrix scale 4 and zoom 1 give 0.5 local units, which the canvas
        // scale turns back into 2 screen pixels. The value is written to the field shared by every
        // shape.
        BaseShape.strokeWidth = MathUtils.getScreenDensity() * 1 / scale;
        paint.setStrokeWidth(strokeWidth);
        outlinePaint.setStrokeWidth(strokeWidth);

        // Only the shape named by hint draws its handles and outline box, and only while selected
        // is set.
        if (selected && hint != null && hint.shape == this) {
            drawHandles(canvas, hint);
            circleBounds.set(topLeftPoint.x, topLeftPoint.y, bottomRightPoint.x, bottomRightPoint.y);
            paint.setColor(color);
            canvas.drawRect(circleBounds, paint);
        }

        canvas.restore();
    }

    @Override
    public CubicCurveData splitCurve(float t, PointF point, CubicCurveData curve) {
        return null;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public EntityGroupKey createContent(KeyframeContext weComposition, boolean cutOut) {
        MySize size = weComposition.getSize();
        float kx = size.width;
        float ky = size.height;

        // getPosition returns the anchor, so the anchor goes into the key's point3D slot and
        // position into point2, mirroring the argument order fromProperties uses.
        PointF corrected = new PointF(getPosition().x, getPosition().y);
        PointF point3D = weComposition.normalizePoint(corrected);
        // A copy, so the key does not share the shape's live scale object.
        ScaleXY scale = new ScaleXY(this.scale.getScaleX(), this.scale.getScaleY());
        CircleShapeData shapeData = null;
        PointF pointF = new PointF(position.x, position.y);
        PointF point2 = weComposition.normalizePoint(pointF);
        // Size is stored as a fraction of the composition only when cutOut is set. Example: width
        // 200 in a 400-wide composition gives 0.5. Otherwise the key carries no shape data.
        if (cutOut) {
            shapeData = new CircleShapeData(width / kx, height / ky);
            shapeData.setNormalized(true);
        }
        EntityGroupKey mycontent = new EntityGroupKey(id,
                shapeData, scale, point2, point3D,
                rotation, skew);
        mycontent.anchor = new PointF(getPosition().x, getPosition().y);
        return mycontent;
    }
}
