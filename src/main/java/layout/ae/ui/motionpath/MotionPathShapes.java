/*
 * Converts between a layer's position keyframes and the editor's cubic shape model, and back from
 * an edited shape to the path vertices the preset generator consumes. buildShapeLayer reads
 * keyframes into a single normalized shape for the canvas; buildPresetPath maps a drawn shape's
 * points through its matrix into vertices with relative tangents. Both reject any NaN or infinite
 * coordinate and run isValidPath, which needs a positive finite total length, returning null on
 * any failure rather than a partial result.
 */
package layout.ae.ui.motionpath;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.airbnb.lottie.animation.keyframe.KeyframeContext;
import com.airbnb.lottie.model.content.EntityGroupKey;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.CubicCurveData;
import com.airbnb.lottie.persist.CubicShapeData;
import com.airbnb.lottie.persist.MutipleCubicShapeDatas;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;
import com.airbnb.lottie.value.ScaleXY;

import app.geometry.BezierUtils;
import app.shape.EditableShape;
import app.shape.ShapePath;

import java.util.ArrayList;
import java.util.List;

public final class MotionPathShapes {

    /**
     * True for any value other than NaN and the two infinities.
     */
    public static boolean isFiniteFloat(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    public static boolean isValidPoint(PointF point) {
        return point != null && isFiniteFloat(point.x) && isFiniteFloat(point.y);
    }

    /**
     * Returns null for a null layer, fewer than two keyframes, a missing or non-finite start value
     * or tangent, or a path of zero length. The shape holds raw keyframe coordinates, while the
     * parallel vertex list, used only for validation, holds pixel values from the keyframe
     * context.
     */
    public static EntityGroupKey buildShapeLayer(Layer layer) {
        if (layer == null) {
            return null;
        }
        List<Keyframe<Point3D>> points = layer.getPositionAnimatable().getKeyframes();
        if (points.size() < 2) {
            return null;
        }
        KeyframeContext mapper = layer.getKeyframeContext();
        List<MotionPathPresetGenerator.PathVertex> vertices = new ArrayList<>();
        CubicShapeData shapeData = new CubicShapeData();
        // Each keyframe's start value becomes one vertex, the first as the shape's initial point
        // and the rest as curve ends.
        for (int i = 0; i < points.size(); i++) {
            Point3D point = points.get(i).getStartValue();
            if (point == null || !isFiniteFloat(point.x) || !isFiniteFloat(point.y)) {
                return null;
            }
            PointF vertex = new PointF(point.x, point.y);
            vertices.add(new MotionPathPresetGenerator.PathVertex(
                    mapper.toPixelX(point.x), mapper.toPixelY(point.y)));
            // Curve indices start at 1 and rise by one per keyframe.
            CubicCurveData curve = new CubicCurveData(vertex, i + 1);
            if (i == 0) {
                shapeData.initialPoint = curve;
            } else {
                // The tangents of the previous keyframe shape the segment that ends here.
                Keyframe<Point3D> keyframe = points.get(i - 1);
                Point3D previous = keyframe.getStartValue();
                PointF outTangent = keyframe.getPathCp1();
                PointF inTangent = keyframe.getPathCp2();
                if ((outTangent != null && !isValidPoint(outTangent))
                        || (inTangent != null && !isValidPoint(inTangent))) {
                    return null;
                }
                // Tangents are offsets from their keyframe; turning them into absolute control
                // points, previous (0,0) with out tangent (3,0) and point (10,0) with in tangent
                // (-3,0) gives controls (3,0) and (7,0). When both are null the curve keeps no
                // control points.
                if (outTangent != null || inTangent != null) {
                    curve.controlPoint1 = new PointF(
                            previous.x + (outTangent == null ? 0f : outTangent.x),
                            previous.y + (outTangent == null ? 0f : outTangent.y));
                    curve.controlPoint2 = new PointF(
                            point.x + (inTangent == null ? 0f : inTangent.x),
                            point.y + (inTangent == null ? 0f : inTangent.y));
                    if (!isValidPoint(curve.controlPoint1) || !isValidPoint(curve.controlPoint2)) {
                        return null;
                    }
                    // The validation vertex for the segment start keeps the out tangent as
                    // controlIn and the in tangent as controlOut, both in pixels and still
                    // relative, matching the convention buildPresetPathWithMatrix produces.
                    MotionPathPresetGenerator.PathVertex previousVertex = vertices.get(i - 1);
                    previousVertex.controlIn = new PointF(
                            mapper.toPixelX(outTangent == null ? 0f : outTangent.x),
                            mapper.toPixelY(outTangent == null ? 0f : outTangent.y));
                    previousVertex.controlOut = new PointF(
                            mapper.toPixelX(inTangent == null ? 0f : inTangent.x),
                            mapper.toPixelY(inTangent == null ? 0f : inTangent.y));
                }
                shapeData.curves.add(curve);
            }
        }
        if (!isValidPath(vertices)) {
            return null;
        }
        // Closed only with three or more keyframes whose first and last positions are equal; two
        // keyframes never form a closed shape.
        boolean closed = points.size() > 2
                && shapeData.initialPoint.vertex.equals(shapeData.curves.get(shapeData.curves.size() - 1).vertex);
        shapeData.setClose(closed);
        shapeData.setNormalized(true);
        MutipleCubicShapeDatas shapes = new MutipleCubicShapeDatas();
        shapes.cubicShapeDataList.add(shapeData);
        shapes.setClose(closed);
        shapes.setNormalized(true);
        return new EntityGroupKey(1, shapes, new ScaleXY(1f, 1f), new PointF(), new PointF());
    }

    /**
     * Returns null when the input or the mapped result is not a finite point, so callers can treat
     * null as a failed conversion.
     */
    public static PointF mapPoint(PointF point, Matrix matrix) {
        if (!isValidPoint(point)) {
            return null;
        }
        float[] values = new float[]{point.x, point.y};
        matrix.mapPoints(values);
        PointF out = new PointF(values[0], values[1]);
        return isValidPoint(out) ? out : null;
    }

    /**
     * A null tangent counts as zero.
     */
    public static boolean isNonZeroPoint(PointF point) {
        return point != null && (point.x != 0f || point.y != 0f);
    }

    /**
     * Uses an identity editor matrix, so points are mapped only by the shape's own matrix.
     */
    public static List<MotionPathPresetGenerator.PathVertex> buildPresetPath(
            EditableShape shape, double offsetX, double offsetY) {
        return buildPresetPathWithMatrix(shape, new Matrix(), offsetX, offsetY);
    }

    /**
     * Needs exactly one non-empty sub-path. The shape matrix is applied first, then the inverse of
     * the editor matrix, which must be invertible. Each curve adds one vertex; curved segments
     * store their controls on the segment's start vertex. A closed shape whose last point differs
     * from its first gets the start appended.
     */
    public static List<MotionPathPresetGenerator.PathVertex> buildPresetPathWithMatrix(
            EditableShape shape, Matrix editorMatrix, double offsetX, double offsetY) {
        if (shape == null || editorMatrix == null) {
            return null;
        }
        List<ShapePath> shapes = shape.getVertices();
        if (shapes == null || shapes.size() != 1 || shapes.get(0) == null
                || shapes.get(0).curve == null || shapes.get(0).curves == null
                || shapes.get(0).curves.isEmpty()) {
            return null;
        }
        ShapePath path = shapes.get(0);
        Matrix inverse = new Matrix();
        if (!editorMatrix.invert(inverse)) {
            return null;
        }
        Matrix shapeInLayer = new Matrix();
        shapeInLayer.setConcat(inverse, shape.getMatrix());
        PointF start = mapPoint(path.curve.vertex, shapeInLayer);
        if (start == null) {
            return null;
        }
        List<MotionPathPresetGenerator.PathVertex> vertices = new ArrayList<>();
        vertices.add(new MotionPathPresetGenerator.PathVertex(start.x, start.y));
        for (CubicCurveData curve : path.curves) {
            if (curve == null) {
                return null;
            }
            PointF vertex = mapPoint(curve.vertex, shapeInLayer);
            if (vertex == null) {
                return null;
            }
            if ((curve.controlPoint1 != null && !isValidPoint(curve.controlPoint1))
                    || (curve.controlPoint2 != null && !isValidPoint(curve.controlPoint2))) {
                return null;
            }
            MotionPathPresetGenerator.PathVertex previous = vertices.get(vertices.size() - 1);
            // Straight segments set no tangents on the start vertex.
            if (!curve.isLine()) {
                PointF control1 = mapPoint(curve.controlPoint1, shapeInLayer);
                PointF control2 = mapPoint(curve.controlPoint2, shapeInLayer);
                if (control1 == null || control2 == null) {
                    return null;
                }
                // Control points are stored relative to their segment's end points.
                previous.controlIn = new PointF(control1.x - previous.point.x, control1.y - previous.point.y);
                previous.controlOut = new PointF(control2.x - vertex.x, control2.y - vertex.y);
            }
            vertices.add(new MotionPathPresetGenerator.PathVertex(vertex.x, vertex.y));
        }
        if (shape.isClosed() && !vertices.get(vertices.size() - 1).point.equals(start)) {
            vertices.add(new MotionPathPresetGenerator.PathVertex(start.x, start.y));
        }
        // Timing is assigned only after the geometry passes; a false result from assignTimes also
        // yields null.
        return isValidPath(vertices) && MotionPathPresetGenerator.assignTimes(vertices, offsetX, offsetY)
                ? vertices : null;
    }

    /**
     * Every point and tangent must be finite; each segment's length is summed, and the path is
     * accepted only if the sum is positive and finite, so lists of zero or one vertex always fail.
     */
    public static boolean isValidPath(List<MotionPathPresetGenerator.PathVertex> vertices) {
        double length = 0;
        for (int i = 0; i < vertices.size(); i++) {
            MotionPathPresetGenerator.PathVertex vertex = vertices.get(i);
            if (!isValidPoint(vertex.point)
                    || (vertex.controlIn != null && !isValidPoint(vertex.controlIn))
                    || (vertex.controlOut != null && !isValidPoint(vertex.controlOut))) {
                return false;
            }
            if (i == vertices.size() - 1) {
                break;
            }
            PointF endPoint = vertices.get(i + 1).point;
            // A zero-length segment is only allowed without tangents.
            if (vertex.point.equals(endPoint)) {
                if (isNonZeroPoint(vertex.controlIn) || isNonZeroPoint(vertex.controlOut)) {
                    return false;
                }
                continue;
            }
            float part = BezierUtils.approximateCubicLength(
                    vertex.point, endPoint, vertex.controlIn, vertex.controlOut);
            if (!isFiniteFloat(part)) {
                return false;
            }
            length += part;
        }
        return length > 0 && !Double.isInfinite(length);
    }
}
