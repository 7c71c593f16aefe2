/*
 * Builds transforms that place a layer at a point on a motion path, optionally turned to follow
 * the path direction, and expresses them relative to a parent by using the parent's inverse. The
 * Android Matrix variant works in plain 2D. The two Matrix4 variants first map path values through
 * WorldCoordinates. One builds a full 3D frame through FrameMath, and the other uses a single
 * rotation about Z. Each returns null when the parent cannot be inverted.
 */
package app.geometry;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.airbnb.lottie.persist.Point3D;
import com.sellelix.math.Matrix4;
import com.sellelix.math.Vector3;

import animation.keyframe.WorldCoordinates;

public final class MatrixUtils {
    /**
     * The offsets are added before mapping and (xn, yn) is subtracted after it. For example, an
     * identity matrix with point (1, 2), offsets (3, 4) and (xn, yn) = (1, 1) gives (3, 5).
     */
    public static PointF mapPoint(Matrix m, float x, float y, float xOffset, float yOffset, float xn, float yn) {
        float[] p = new float[]{x + xOffset, y + yOffset};
        m.mapPoints(p);
        return new PointF(p[0] - xn, p[1] - yn);
    }

    /**
     * Reads three floats from offset o, with the squares summed in double. For example, {3, 4, 0}
     * at o = 0 gives 5.
     */
    public static float vectorLengthAt(float[] v, int o) {
        return (float) Math.sqrt((double) v[o] * v[o] + (double) v[o + 1] * v[o + 1] + (double) v[o + 2] * v[o + 2]);
    }

    /**
     * path holds the position in [0..1] and, only when orient is set, a 2D tangent in [2..3].
     */
    public static Matrix createPathMatrix(float[] path, Matrix parent, float ax, float ay, boolean orient) {
        Matrix inv = new Matrix();
        if (!parent.invert(inv)) return null;
        float[] p = new float[]{path[0], path[1]};
        inv.mapPoints(p);
        float angle = 0f;
        if (orient) {
            float[] tan = new float[]{path[2], path[3]};
            // mapVectors ignores translation, so only the inverse's rotation, scale and skew turn
            // the tangent.
            inv.mapVectors(tan);
            angle = (float) Math.toDegrees(Math.atan2(tan[1], tan[0]));
        }
        Matrix m = new Matrix();
        // Through the pre calls, a point is shifted by the anchor, then rotated, then moved to p.
        // For example, anchor (10, 0) with angle 90 and p = (5, 5) goes to (0, 0), stays at (0,
        // 0), and ends at (5, 5), so the anchor lands on the path point.
        m.setTranslate(p[0], p[1]);
        m.preRotate(angle);
        m.preTranslate(-ax, -ay);
        return m;
    }

    /**
     * path holds x, y at [0..1], depth at [2], a tangent offset at [3..5] and a reference offset
     * at [6..8]. Indices above 2 are read only when orient is set.
     */
    public static Matrix4 createPathTransform(float[] path, Matrix4 parent, WorldCoordinates coordinates, float ax, float ay, boolean orient, Point3D scale) {
        Matrix4 inv;
        try {
            inv = new Matrix4(parent).inv();
        } catch (RuntimeException e) {
            return null;
        }
        PointF p = coordinates.mapPoint(path[0], path[1]);
        PointF a = coordinates.mapPoint(ax, ay);
        float zp = coordinates.scaleY(path[2]);
        if (!orient) {
            Vector3 v = new Vector3(p.x, p.y, zp).mul(inv);
            return new Matrix4().translate(v.x, v.y, v.z).translate(-a.x, -a.y, 0f);
        }
        // The offsets are mapped as points displaced from the path point and then differenced, so
        // the mapping's translation cancels and only a direction remains.
        PointF tan = coordinates.mapPoint(path[0] + path[3], path[1] + path[4]);
        PointF ref = coordinates.mapPoint(path[0] + path[6], path[1] + path[7]);
        float[] local = FrameMath.buildFrameMatrix(new float[]{tan.x - p.x, tan.y - p.y, coordinates.scaleY(path[5])}, new float[]{ref.x - p.x, ref.y - p.y, coordinates.scaleY(path[8])});
        // The groups of four at offsets 0, 4 and 8 give the parent's per-axis scale magnitudes.
        // For example, a group length of 2 with s.x = -1 yields sx = -2. A null scale keeps every
        // sign positive.
        float[] m = parent.getValues();
        Point3D s = scale == null ? new Point3D(1, 1, 1) : scale;
        // Keep the parent's axis scale magnitudes, with the sign of the requested scale
        float sx = Math.copySign(vectorLengthAt(m, 0), s.x), sy = Math.copySign(vectorLengthAt(m, 4), s.y), sz = Math.copySign(vectorLengthAt(m, 8), s.z);
        return inv.mul(new Matrix4().translate(p.x, p.y, zp).mul(new Matrix4(local)).scale(sx, sy, sz).translate(-a.x, -a.y, 0f));
    }

    /**
     * Only rotation about Z is produced. The tangent is taken in 2D from path[2..3], and depth
     * comes in as a separate argument.
     */
    public static Matrix4 createOrientedTransform(float[] path, Matrix4 parent, WorldCoordinates coordinates, float ax, float ay, float depth, boolean orient) {
        Matrix4 inv;
        try {
            inv = new Matrix4(parent).inv();
        } catch (RuntimeException e) {
            return null;
        }
        PointF p = coordinates.mapPoint(path[0], path[1]);
        Vector3 local = new Vector3(p.x, p.y, depth).mul(inv);
        float angle = 0f;
        if (orient) {
            PointF tan = coordinates.mapPoint(path[0] + path[2], path[1] + path[3]);
            float x = tan.x - p.x, y = tan.y - p.y;
            float[] v = parent.getValues();
            // Map the tangent back through the inverse of the parent's upper-left 2x2 block
            float det = v[0] * v[5] - v[4] * v[1];
            // A near-singular block leaves the angle at 0 instead of dividing by a tiny
            // determinant. For example, a uniform scale of 2 gives det = 4, and the tangent (2, 0)
            // maps to (1, 0), giving angle 0.
            if (Math.abs(det) > 0.00000001f) {
                float gx = (v[5] * x - v[4] * y) / det, gy = (v[0] * y - v[1] * x) / det;
                angle = (float) Math.toDegrees(Math.atan2(gy, gx));
            }
        }
        PointF a = coordinates.mapPoint(ax, ay);
        Matrix4 m = new Matrix4();
        m.translate(local.x, local.y, local.z);
        m.mul(new Matrix4().setToRotation(0f, 0f, 1f, angle));
        m.translate(-a.x, -a.y, 0f);
        return m;
    }
}
