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

    private static PointF lerp(PointF a, PointF b, float t) {
        return new PointF(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
    }
}
