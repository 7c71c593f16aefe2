/*
 * Image layer on the editing canvas, kept as a closed four-vertex box whose size comes from the
 * image's pixel dimensions. createFromData rebuilds it from stored keyframe data by realizing the
 * mask data at composition size, then applying the transform properties, then calling
 * setImageData. createContent goes the other way and normalizes the position back into composition
 * space. Curve editing methods do nothing or return null, and drawing is limited to handles and a
 * frame while the shape is selected.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

import com.airbnb.lottie.animation.keyframe.KeyframeContext;
import com.airbnb.lottie.model.content.EntityGroupKey;
import com.airbnb.lottie.persist.CubicCurveData;
import com.airbnb.lottie.persist.ImageMaskShapeData;
import com.airbnb.lottie.value.ScaleXY;
import com.elrirel.data.MySize;

import app.geometry.MathUtils;
import ae.melvinor.ResourceHolder;

import java.util.List;

public class ImageShape extends BaseShape {
    public final RectF clipRect = new RectF();

    public float width, height;

    public int frameCount;

    public ImageShape(int id, Context context) {
        super(id, MathUtils.DEFAULT_STYLE, context);
        closed = true;
    }

    public boolean allowsEdit(boolean mEditable) {
        return true;
    }

    /**
     * The first point is converted to pixels. The second uses point2 when it is stored, otherwise
     * the image centre, so a 200 by 100 image gives (100, 50). The selection flag is taken from
     * data.closed, and point3D is applied as the anchor offset without conversion.
     */
    public static ImageShape createFromData(EntityGroupKey data, KeyframeContext keyframeContext,
                                            Context context, PointF offset) {
        MySize comSize = keyframeContext.getSize();
        ImageShape shape;
        ImageMaskShapeData moduleData = (ImageMaskShapeData) data.shapeData.realize(comSize.width, comSize.height);
        shape = new ImageShape(data.index, context);
        shape.setSelected(data.closed);
        PointF p1 = keyframeContext.toPixelPoint(new PointF(data.point1.x, data.point1.y));

        PointF p2 = data.point2 != null
                ? keyframeContext.toPixelPoint(new PointF(data.point2.x, data.point2.y))
                : new PointF(moduleData.imageSize.x / 2.0f, moduleData.imageSize.y / 2.0f);

        if (data.point3D != null)
            shape.setAnchorOffset(data.point3D.toPointF());
        shape.allowsEdit(true);
        // The rebuilt key keeps the stored shapeData but carries the pixel-space points, so
        // applyProperties receives pixel coordinates.
        EntityGroupKey content = new EntityGroupKey(data.index, data.shapeData,
                data.valueCallback, p1, p2, data.angle, data.skew);
        shape.applyProperties(content);
        shape.setImageData(moduleData.imageSize.x, moduleData.imageSize.y, moduleData.getResourceLayer(),
                moduleData.frameCount);
        return shape;
    }

    /**
     * Bounds always start at the origin and span the image size, independent of position or scale.
     */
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
    public CubicCurveData splitCurve(float pos, PointF pointOnCurve, CubicCurveData curve) {
        return null;
    }

    @Override
    public List<ShapePath> getVertices() {
        return null;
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
        // The point goes through moveTo first, and hitTest then reads its coordinates.
        PointF point = new PointF(x, y);
        moveTo(point);
        return hitTest(point.x, point.y);
    }

    /**
     * Bounds are reset from the new size first, then the path is rebuilt.
     */
    public void setImageData(float baseTextureWidth, float baseTextureHeight,
                             ResourceHolder data, int frameCount) {
        width = baseTextureWidth;
        height = baseTextureHeight;
        this.frameCount = frameCount;
        resourceLayer = data;
        resetBounds();
        updatePath();
    }

    @Override
    public RectF getBounds() {
        return shapeBounds;
    }

    @Override
    public void closePath() {
    }

    @Override
    public void drawShape(Canvas canvas, NodeState nodeData, int role) {
        canvas.save();
        canvas.concat(getMatrix());
        // Stroke width is divided by the matrix scale times zoom so lines keep a constant
        // on-screen thickness. For example, a line width of 2 under a scale of 2 and a zoom of 1
        // becomes 1 in shape units.
        final float m = MathUtils.getMatrixScale(matrix) * zoom;
        strokeWidth = 1.0f * MathUtils.getLineWidth() / m;
        paint.setStrokeWidth(strokeWidth);
        outlinePaint.setStrokeWidth(strokeWidth);
        // Handles and the frame are drawn only while the shape is selected and the active node
        // belongs to this shape. The rect spans the top-left and bottom-right handle points.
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

    public ResourceHolder resourceLayer;

    @Override
    public EntityGroupKey createContent(KeyframeContext keyframeContext, boolean getShapeData) {
        MySize lottieSize = keyframeContext.getSize();

        // Both points are normalized from the current position, while anchor keeps the pixel
        // position.
        PointF p2 = keyframeContext.normalizePoint(new PointF(getPosition().x, getPosition().y));
        ScaleXY scaleValue = new ScaleXY(scale.getScaleX(), scale.getScaleY());

        PointF p1 = keyframeContext.normalizePoint(new PointF(position.x, position.y));

        ImageMaskShapeData shapeData = null;
        // Image data is attached and normalized to the composition size only when requested;
        // otherwise the key carries null shape data.
        if (getShapeData) {
            shapeData = new ImageMaskShapeData();
            shapeData.imageSize.set(width, height);
            shapeData.setResourceLayer(resourceLayer);
            shapeData.frameCount = frameCount;
            shapeData.normalize(lottieSize.width, lottieSize.height);
        }

        EntityGroupKey content = new EntityGroupKey(id, shapeData, scaleValue, p1, p2,
                rotation, skew);
        content.anchor = new PointF(getPosition().x, getPosition().y);

        return content;
    }
}
