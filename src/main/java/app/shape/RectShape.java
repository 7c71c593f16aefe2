/*
 * Rectangle layer on the editing canvas, stored as width, height and corner radius and treated as
 * a closed four-vertex box. createFromData realizes stored rectangle data at composition size,
 * applies the transform properties and then calls setRectData. createContent turns the box back
 * into normalized RectShapeData. Curve editing hooks are empty or return null, and drawing shows
 * handles and a frame only while the shape is selected and owns the active node.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

import com.airbnb.lottie.animation.keyframe.KeyframeContext;
import com.airbnb.lottie.model.content.EntityGroupKey;
import com.airbnb.lottie.model.content.RectShapeData;
import com.airbnb.lottie.persist.CubicCurveData;
import com.airbnb.lottie.value.ScaleXY;
import com.elrirel.data.MySize;

import app.geometry.MathUtils;
import app.util2.ListUtils;

import java.util.List;

public class RectShape extends BaseShape implements EditableShape {
    public final RectF clipRect = new RectF();

    public float width, height;
    public float radius;

    public RectShape(int id, Context context) {
        super(id, MathUtils.DEFAULT_STYLE, context);
        closed = true;
    }

    public boolean allowsEdit(boolean mEditable) {
        return true;
    }

    /**
     * When offset is non-null, point2 is used as already in pixels; otherwise it is converted. A
     * missing point2 falls back to the rect centre, so a 300 by 120 rect gives (150, 60). Unlike
     * point2, point3D is converted to pixels whenever present.
     */
    public static RectShape createFromData(EntityGroupKey data, KeyframeContext keyframeContext,
                                           Context context, PointF offset) {
        RectShape shape = new RectShape(data.index, context);
        shape.setSelected(data.closed);

        PointF p1 = keyframeContext.toPixelPoint(new PointF(data.point1.x, data.point1.y));
        MySize comSize = keyframeContext.getSize();
        PointF p2;
        RectShapeData moduleData = (RectShapeData) data.shapeData.realize(comSize.width, comSize.height);
        if (data.point2 != null) {
            p2 = new PointF(data.point2.x, data.point2.y);
            if (offset == null) {
                p2 = keyframeContext.toPixelPoint(p2);
            }
        } else {
            p2 = new PointF(moduleData.getWidth() / 2f, moduleData.getHeight() / 2f);
        }
        if (data.point3D != null)
            shape.setAnchorOffset(keyframeContext.toPixelPoint(data.point3D.toPointF()));
        shape.allowsEdit(true);
        // The rebuilt key holds the realized pixel-size data rather than the stored one.
        EntityGroupKey newContent = new EntityGroupKey(data.index, moduleData,
                data.valueCallback, p1, p2, data.angle, data.skew);
        shape.applyProperties(newContent);
        shape.setRectData(moduleData.getWidth(), moduleData.getHeight(), moduleData.getRadius());
        return shape;
    }

    private void resetBounds() {
        shapeBounds.set(0, 0, width, height);
        setBounds(shapeBounds);
    }

    @Override
    public void reset() {
    }

    @Override
    public List<Pair<CubicCurveData, Integer>> findCurvesNear(PointF p) {
        return null;
    }

    @Override
    public void updatePath() {
        super.updatePath();
    }

    @Override
    public CubicCurveData splitCurve(float pos, PointF pointOnCurve, CubicCurveData curve) {
        return null;
    }

    @Override
    public List<ShapePath> getVertices() {
        // Unlike ImageShape, this returns ListUtils' scratch list rather than null.
        return ListUtils.getScratchList();
    }

    @Override
    public boolean isCurved() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public int getVertexCount() {
        return 4;
    }

    @Override
    public void updateNode(PointF pos, float tan1, float tan2, NodeState nodeData) {

    }

    @Override
    public NodeState pickVertex(float x, float y, int maxSize) {
        // moveTo runs on the point before hitTest reads its coordinates, as in ImageShape.
        final PointF point = new PointF(x, y);
        moveTo(point);
        return hitTest(point.x, point.y);

    }

    /**
     * Width and height set the bounds box before the path is rebuilt; radius is only stored here.
     */
    public void setRectData(float baseTextureWidth, float baseTextureHeight,
                            float r) {
        width = baseTextureWidth;
        height = baseTextureHeight;
        radius = r;
        resetBounds();
        updatePath();
    }

    @Override
    public RectF getBounds() {
        return shapeBounds;
    }

    @Override
    public void drawShape(Canvas canvas, NodeState nodeData, int role) {
        canvas.save();
        canvas.concat(getMatrix());
        // Dividing by the matrix scale times zoom keeps the outline at the MathUtils line width on
        // screen. For example, a width of 3 with a scale of 1.5 and a zoom of 2 gives 1 unit.
        final float m = MathUtils.getMatrixScale(matrix) * zoom;
        strokeWidth = 1.0f * MathUtils.getLineWidth() / m;
        paint.setStrokeWidth(strokeWidth);
        outlinePaint.setStrokeWidth(strokeWidth);
        boolean isValidNode = selected && nodeData != null && nodeData.shape == this;
        if (isValidNode) {
            drawHandles(canvas, nodeData);
            clipRect.set(topLeftPoint.x, topLeftPoint.y,
                    bottomRightPoint.x, bottomRightPoint.y);

            paint.setColor(color);
            canvas.drawRect(clipRect, paint);
        }
        canvas.restore();
    }

    @Override
    public void invalidate() {

    }

    @Override
    public EntityGroupKey createContent(KeyframeContext keyframeContext, boolean getShapeData) {
        MySize lottieSize = keyframeContext.getSize();

        PointF p2 = keyframeContext.normalizePoint(new PointF(getPosition().x, getPosition().y));
        ScaleXY scaleValue = new ScaleXY(scale.getScaleX(), scale.getScaleY());
        PointF p1 = keyframeContext.normalizePoint(new PointF(position.x, position.y));

        RectShapeData shapeData = null;
        if (getShapeData) {
            // Size is stored as fractions of the composition, with radius divided by width alone.
            // A 200 by 100 rect with radius 20 in a 400 by 200 composition gives 0.5, 0.5 and
            // 0.05, flagged as normalized.
            shapeData = new RectShapeData(width / lottieSize.width, height / lottieSize.height,
                    radius / lottieSize.width);
            shapeData.setNormalized(true);
        }

        EntityGroupKey content = new EntityGroupKey(id, shapeData, scaleValue, p1, p2,
                rotation, skew);
        // The anchor stays in pixels although p1 and p2 are normalized.
        content.anchor = new PointF(getPosition().x, getPosition().y);

        return content;
    }

    @Override
    public void closePath() {

    }
}
