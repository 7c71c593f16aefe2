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
}
