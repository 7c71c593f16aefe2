package app.geometry2;

import android.graphics.PointF;

/** Points on cubic Bezier segments. */
public final class BezierMath {
    private static final int SEARCH_STEPS = 32;

    private BezierMath() {
    }

    /** The point of the curve at parameter t in [0, 1]. */
    public static PointF cubicPoint(float t, float x0, float y0, float x1, float y1,
                                    float x2, float y2, float x3, float y3) {
        return new PointF(cubic(t, x0, x1, x2, x3), cubic(t, y0, y1, y2, y3));
    }

    /**
     * The point of the curve whose y lies the fraction p of the way from the start's y to the
     * end's y. The curve is taken to run from start to end in y; the parameter is found by
     * bisection. When start and end share a y, p is used as the parameter.
     */
    public static PointF cubicPointAtY(float p, float x0, float y0, float x1, float y1,
                                       float x2, float y2, float x3, float y3) {
        if (p <= 0) {
            return new PointF(x0, y0);
        }
        if (p >= 1) {
            return new PointF(x3, y3);
        }
        if (y3 == y0) {
            return cubicPoint(p, x0, y0, x1, y1, x2, y2, x3, y3);
        }
        float targetY = y0 + (y3 - y0) * p;
        boolean rising = y3 > y0;
        float lo = 0;
        float hi = 1;
        for (int i = 0; i < SEARCH_STEPS; i++) {
            float mid = (lo + hi) / 2;
            float y = cubic(mid, y0, y1, y2, y3);
            if ((y < targetY) == rising) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return cubicPoint((lo + hi) / 2, x0, y0, x1, y1, x2, y2, x3, y3);
    }

    private static float cubic(float t, float a, float b, float c, float d) {
        float u = 1 - t;
        return u * u * u * a + 3 * u * u * t * b + 3 * u * t * t * c + t * t * t * d;
    }

    /**
     * Cuts the segment from start (controls cp1, cp2) to end at parameter t (de Casteljau). The
     * first half runs from start to the cut point, the second from the cut point to end.
     */
    public static void splitCurve(float t, PointF start, PointF cp1, PointF cp2, PointF end,
                                  BezierSplit first, BezierSplit second) {
        PointF p01 = lerp(start, cp1, t);
        PointF p12 = lerp(cp1, cp2, t);
        PointF p23 = lerp(cp2, end, t);
        PointF p012 = lerp(p01, p12, t);
        PointF p123 = lerp(p12, p23, t);
        PointF cut = lerp(p012, p123, t);
        first.control1 = p01;
        first.control2 = p012;
        first.vertex = cut;
        second.control1 = p123;
        second.control2 = p23;
        second.vertex = new PointF(end.x, end.y);
    }

    /**
     * Length of the segment from p0 to p1, whose handles cp1 (from p0) and cp2 (from p1) are
     * offsets from their endpoints; a null handle counts as no offset. Measured as a polyline of
     * SEARCH_STEPS pieces.
     */
    public static float segmentLength(PointF p0, PointF p1, PointF cp1, PointF cp2) {
        float x1 = p0.x + (cp1 == null ? 0 : cp1.x);
        float y1 = p0.y + (cp1 == null ? 0 : cp1.y);
        float x2 = p1.x + (cp2 == null ? 0 : cp2.x);
        float y2 = p1.y + (cp2 == null ? 0 : cp2.y);
        float length = 0;
        float px = p0.x;
        float py = p0.y;
        for (int i = 1; i <= SEARCH_STEPS; i++) {
            float t = (float) i / SEARCH_STEPS;
            float x = cubic(t, p0.x, x1, x2, p1.x);
            float y = cubic(t, p0.y, y1, y2, p1.y);
            length += (float) Math.hypot(x - px, y - py);
            px = x;
            py = y;
        }
        return length;
    }

    /**
     * Smooth (Catmull-Rom) handles through the points: the tangent at each point runs from its
     * previous to its next point (one-sided at the ends). For segment i, outHandles[i] is the
     * handle leaving point i (offset from it) and inHandles[i] the handle entering point i + 1
     * (offset from that point); both arrays hold points.size() - 1 entries. tension scales the
     * handles, 1 being the plain Catmull-Rom curve.
     */
    public static void computeSmoothHandles(java.util.List<PointF> points, float tension,
                                            PointF[] outHandles, PointF[] inHandles) {
        int n = points.size();
        if (n < 2) {
            return;
        }
        PointF[] tangents = new PointF[n];
        for (int i = 0; i < n; i++) {
            PointF prev = points.get(Math.max(0, i - 1));
            PointF next = points.get(Math.min(n - 1, i + 1));
            float span = (i == 0 || i == n - 1) ? 1f : 2f;
            tangents[i] = new PointF((next.x - prev.x) / span, (next.y - prev.y) / span);
        }
        for (int i = 0; i < n - 1; i++) {
            outHandles[i] = new PointF(tangents[i].x * tension / 3f, tangents[i].y * tension / 3f);
            inHandles[i] = new PointF(-tangents[i + 1].x * tension / 3f, -tangents[i + 1].y * tension / 3f);
        }
    }

    private static PointF lerp(PointF a, PointF b, float t) {
        return new PointF(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
    }
}
