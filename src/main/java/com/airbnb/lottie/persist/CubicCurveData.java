/*
 * One vertex of a cubic Bézier path: a vertex point, two optional control points and an index. The
 * constructors either copy another instance, with the option to map every point through a Matrix,
 * or build one from given points. The copy constructors allocate new PointF objects, while the
 * (cp1, cp2, vt) constructor keeps the caller's objects. normalize and realize divide or multiply
 * the coordinates by a width and a height, turning pixel positions into fractions and back. isLine
 * treats a vertex that lacks either control point as a straight segment.
 */
package com.airbnb.lottie.persist;

import android.graphics.Matrix;
import android.graphics.PointF;

import app.geometry.MiscUtils;

public class CubicCurveData {

    public int vertexNo; //顶点索引
    public PointF vertex;

    public PointF controlPoint1;
    public PointF controlPoint2; //出射点

    /**
     * After this call isLine returns true.
     */
    public void resetContrlToNull() {
        controlPoint1 = controlPoint2 = null;
    }

    public CubicCurveData() {
    }

    public CubicCurveData(CubicCurveData originData) {
        this.vertexNo = originData.vertexNo;

        // Each point is copied into a new PointF, so later edits to this curve do not change the
        // source.
        this.vertex = new PointF(originData.getVertex().x, originData.getVertex().y);

        if (originData.getControlPoint2() != null) {
            this.controlPoint2 = new PointF();
            this.controlPoint2.set(originData.getControlPoint2());
        }
        if (originData.getControlPoint1() != null) {
            this.controlPoint1 = new PointF();
            this.controlPoint1.set(originData.getControlPoint1());
        }
    }

    public CubicCurveData(CubicCurveData originData, Matrix mat) {
        this.vertexNo = originData.vertexNo;

        this.vertex = new PointF(originData.getVertex().x, originData.getVertex().y);
        // The identity check skips mapping when the matrix would change nothing; all three points
        // use the same matrix.
        if (!mat.isIdentity())
            MiscUtils.mapPoint(vertex, mat);

        if (originData.getControlPoint2() != null) {
            this.controlPoint2 = new PointF();
            this.controlPoint2.set(originData.getControlPoint2());
            if (!mat.isIdentity())
                MiscUtils.mapPoint(controlPoint2, mat);
        }
        if (originData.getControlPoint1() != null) {
            this.controlPoint1 = new PointF();
            this.controlPoint1.set(originData.getControlPoint1());
            if (!mat.isIdentity())
                MiscUtils.mapPoint(controlPoint1, mat);
        }
    }

    /**
     * Starts with the vertex at (0,0) and no control points.
     */
    public CubicCurveData(int vertexNo) {
        this.vertexNo = vertexNo;
        vertex = new PointF();
    }

    /**
     * Keeps the given references rather than copies, so later changes the caller makes to cp1, cp2
     * or vt also change this curve.
     */
    public CubicCurveData(PointF cp1, PointF cp2, PointF vt, int vertexNo) {
        this.vertexNo = vertexNo;
        controlPoint1 = cp1;
        controlPoint2 = cp2;
        vertex = vt;
    }

    /**
     * Copies the point but sets no control points, so the result counts as a line.
     */
    public CubicCurveData(PointF vt, int vertexNo) {
        this.vertexNo = vertexNo;
        vertex = new PointF(vt.x, vt.y);
    }

    @Override
    public CubicCurveData clone() {
        // Goes through the copy constructor, so the clone has its own PointF objects.
        return new CubicCurveData(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CubicCurveData curveData = (CubicCurveData) o;

        // Two curves are equal when all three points match by value, with a null point matching
        // only null.
        if (!objectequals(controlPoint1, curveData.controlPoint1)) return false;
        if (!objectequals(controlPoint2, curveData.controlPoint2)) return false;
        return objectequals(vertex, curveData.vertex);

    }

    /**
     * Returns true for the same reference, including two nulls; a null o1 with a non-null o2 gives
     * false.
     */
    public static boolean objectequals(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        return o1 != null && o1.equals(o2);
    }

    @Override
    public int hashCode() {
        int result = controlPoint1 != null ? controlPoint1.hashCode() : 0;
        result = 31 * result + (controlPoint2 != null ? controlPoint2.hashCode() : 0);
        result = 31 * result + (vertex != null ? vertex.hashCode() : 0);
        // Also mixes in vertexNo, after the three points.
        result = 31 * result + vertexNo;
        return result;
    }

    /**
     * Stores the reference itself; null is rejected because normalize, realize and toString read
     * vertex without a check.
     */
    public void setVertexPoint(PointF point) {
        if (point == null) {
            throw new IllegalStateException("null pt for set vertexpoint");
        }
        this.vertex = point;
    }

    /**
     * Reuses an existing PointF, so any holder of that object sees the new value; a new PointF is
     * made only when the point is null.
     */
    public void setControlPoint1(float x, float y) {
        if (controlPoint1 != null) {
            controlPoint1.set(x, y);
            return;
        }
        this.controlPoint1 = new PointF(x, y);
    }

    public void setControlPoint2(float x, float y) {
        if (controlPoint2 != null) {
            controlPoint2.set(x, y);
            return;
        }
        this.controlPoint2 = new PointF(x, y);
    }

    public void setControlPoint1(PointF point) {
        setControlPoint1(point.x, point.y);
    }

    public void setControlPoint2(PointF point) {
        setControlPoint2(point.x, point.y);
    }

    public void setVertex(float x, float y) {
        if (vertex != null) {
            vertex.set(x, y);
            return;
        }
        this.vertex = new PointF(x, y);
    }

    /**
     * Copies the coordinates into the current vertex object rather than replacing it.
     */
    public void setVertex(PointF point) {
        this.vertex.set(point);
    }

    public PointF getControlPoint1() {
        return controlPoint1;
    }

    public PointF getControlPoint2() {
        return controlPoint2;
    }

    public PointF getVertex() {
        return vertex;
    }


    /**
     * A single missing control point is enough to treat the segment as straight.
     */
    public boolean isLine() {
        return controlPoint1 == null || controlPoint2 == null;
    }

    /**
     * For example, vertex (540, 960) with width 1080 and height 1920 becomes (0.5, 0.5). A width
     * or height of 0 gives infinite or NaN coordinates under float division.
     */
    public void normalize(int width, int height) {
        vertex.set(vertex.x / width, vertex.y / height);
        if (controlPoint1 != null)
            controlPoint1.set(controlPoint1.x / width, controlPoint1.y / height);
        if (controlPoint2 != null)
            controlPoint2.set(controlPoint2.x / width, controlPoint2.y / height);
    }


    /**
     * Reverses normalize: with width 1080 and height 1920, (0.5, 0.5) returns to (540, 960).
     */
    public void realize(int width, int height) {
        vertex.set(vertex.x * width, vertex.y * height);
        if (controlPoint1 != null)
            controlPoint1.set(controlPoint1.x * width, controlPoint1.y * height);
        if (controlPoint2 != null)
            controlPoint2.set(controlPoint2.x * width, controlPoint2.y * height);
    }

    @Override
    public String toString() {
        // A missing control point prints as 0 for both of its coordinates.
        return String.format("id:%d,vertex:[%2f,%2f],c0:[%2f,%2f],c1:[%2f,%2f]",
                vertexNo, vertex.x, vertex.y,
                controlPoint1 != null ? controlPoint1.x : 0,
                controlPoint1 != null ? controlPoint1.y : 0,
                controlPoint2 != null ? controlPoint2.x : 0,
                controlPoint2 != null ? controlPoint2.y : 0);
    }
}
