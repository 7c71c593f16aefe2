/*
 * Represents a 2D segment by its four endpoint coordinates and by a direction angle that is
 * computed once in the constructor. Proximity queries compare a point's offset against a
 * tolerance. Axis-aligned segments are tested on one axis; other segments are tested by the
 * vertical gap at the point's x. The sine, cosine and length used by pointAlong and translate are
 * computed on first use, stored in public fields and never recomputed, so angle must be final
 * before either method runs.
 */
package app.geometry2;

import android.graphics.PointF;

import com.elrirel.natives.NativeMethods;

public class LineSegment {

    /**
     * Copies of the same values as start and end. Being final, they stay fixed even if the PointF
     * fields are reassigned or mutated.
     */
    public final float startX, startY, endX, endY;

    public PointF start;
    public PointF end;

    public float angle;

    /**
     * Null until pointAlong or translate first fills them. After that they are never cleared, so
     * later changes to angle are not reflected.
     */
    public Float sinCache, cosCache, lengthCache;

    public LineSegment(PointF start, PointF end) {
        this(start.x, start.y, end.x, end.y);
    }

    public LineSegment(float startX, float startY, float endX, float endY) {

        this.start = new PointF(startX, startY);
        this.end = new PointF(endX, endY);

        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;

        // Angle comes from NativeMethods using the direction vector (dx, dy) and the fixed vector
        // (0, 1). pointAlong and translate take its sine for the x step and its cosine for the y
        // step, which treats it as measured from the +y axis.
        angle = NativeMethods.vectorCrossDegree(endX - startX, endY - startY, 0, 1);
    }

    public static float distance(double x1, double y1, double x2, double y2) {
        return (float) Math.sqrt((y2 - y1) * (y2 - y1) + (x2 - x1) * (x2 - x1));
    }

    public static float distance(PointF pointF0, PointF pointF1) {
        return LineSegment.distance(pointF0.x, pointF0.y, pointF1.x, pointF1.y);
    }

    /**
     * Inclusive test against the segment's axis-aligned bounding box, with min/max so endpoint
     * order does not matter. For a sloped segment this is a box test, not a test of lying on the
     * line.
     */
    public final boolean withinBounds(float x, float y) {
        return
                x >= Math.min(startX, endX) &&
                        x <= Math.max(startX, endX) &&
                        y >= Math.min(startY, endY) &&
                        y <= Math.max(startY, endY);
    }

    /**
     * 最近的点
     */
    public PointF nearestPointOnLine(float x, float y, float tolerance) {
        // Vertical or horizontal line
        if (endX == startX || endY == startY) {
            // A zero-length segment (both coordinates equal) also lands in this vertical branch.
            if (endX == startX) {
                boolean inRange = Math.abs(x - startX) < tolerance;
                if (inRange && withinBounds(endX, y)) {
                    return new PointF(endX, y);
                }
                return null;
            }
            boolean inRange = Math.abs(y - startY) < tolerance;
            if (inRange && withinBounds(x, startY)) {
                return new PointF(x, startY);
            }
            return null;
        }
        // interpolate y on the line at the given x
        float pXOnLine = x;
        // The gap is measured vertically, not perpendicularly. For (0,0)-(10,10) with x=4, y=5 and
        // tolerance 2: pYOnLine = 4/10*10 = 4, |4-5| = 1 < 2, and (4,4) is in bounds, so (4,4) is
        // returned.
        float pYOnLine = (pXOnLine - startX) / (endX - startX) * (endY - startY) + startY;
        if (Math.abs(pYOnLine - y) < tolerance && withinBounds(pXOnLine, pYOnLine)) {
            return new PointF(pXOnLine, pYOnLine);
        }
        return null;
    }

    /**
     * 在直线上
     */
    public boolean isNearLine(float x, float y, float tolerance) {
        // Vertical or horizontal line
        if (endX == startX || endY == startY) {
            // No withinBounds check anywhere here, so unlike nearestPointOnLine the segment
            // behaves as an infinite line and points beyond either end can match.
            if (endX == startX) {
                return Math.abs(x - startX) < tolerance;
            } else {
                return Math.abs(y - startY) < tolerance;
            }
        } else {
            // interpolate y on the line at the given x
            float pXOnLine = x;
            float pYOnLine = (pXOnLine - startX) / (endX - startX) * (endY - startY) + startY;
            return Math.abs(pYOnLine - y) < tolerance;
        }
    }

    // length is a fraction of the segment's length
    public PointF pointAlong(float length) {
        if (sinCache == null)
            sinCache = (float) Math.sin(angle);
        if (cosCache == null)
            cosCache = (float) Math.cos(angle);

        if (lengthCache == null)
            lengthCache = distance(startX, startY, endX, endY);

        // length is a fraction, so on a segment (0,0)-(6,8) of length 10, an argument of 0.5 gives
        // scaled = 5 units from the start.
        float scaled = lengthCache * length;
        float deltaX = scaled * sinCache;
        float deltaY = scaled * cosCache;

        return new PointF(startX + deltaX, startY + deltaY);
    }

    /**
     * Unlike pointAlong, length here is an absolute distance, and the step starts from the given
     * point rather than from the segment's start.
     */
    public PointF translate(PointF pointF, float length) {
        if (cosCache == null)
            cosCache = (float) Math.cos(angle);
        if (sinCache == null)
            sinCache = (float) Math.sin(angle);

        float deltaX = length * sinCache;
        float deltaY = length * cosCache;

        return new PointF(pointF.x + deltaX, pointF.y + deltaY);
    }

}
