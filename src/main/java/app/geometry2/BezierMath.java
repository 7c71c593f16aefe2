package app.geometry2;

import android.graphics.PointF;
import android.util.Pair;

import com.airbnb.lottie.persist.CubicCurveData;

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

    /** The point of a segment nearest to a touch: the point, its curve parameter and its distance. */
    public static class BezierIntersection {
        public PointF point;
        public float t;
        public float distance = Float.MAX_VALUE;
    }

    /**
     * The point of the cubic from start (controls cp1, cp2) to end that lies nearest to touch: the
     * curve is sampled at SEARCH_STEPS parameters, then the best interval is narrowed by ternary
     * search.
     */
    public static BezierIntersection findIntersection(PointF touch, PointF start, PointF end,
                                                      PointF cp1, PointF cp2) {
        float bestT = 0;
        float best = Float.MAX_VALUE;
        for (int i = 0; i <= SEARCH_STEPS; i++) {
            float t = (float) i / SEARCH_STEPS;
            float d = distanceAt(t, touch, start, cp1, cp2, end);
            if (d < best) {
                best = d;
                bestT = t;
            }
        }
        float lo = Math.max(0, bestT - 1f / SEARCH_STEPS);
        float hi = Math.min(1, bestT + 1f / SEARCH_STEPS);
        for (int i = 0; i < SEARCH_STEPS; i++) {
            float m1 = lo + (hi - lo) / 3;
            float m2 = hi - (hi - lo) / 3;
            if (distanceAt(m1, touch, start, cp1, cp2, end) < distanceAt(m2, touch, start, cp1, cp2, end)) {
                hi = m2;
            } else {
                lo = m1;
            }
        }
        BezierIntersection result = new BezierIntersection();
        result.t = (lo + hi) / 2;
        result.point = cubicPoint(result.t, start.x, start.y, cp1.x, cp1.y, cp2.x, cp2.y, end.x, end.y);
        result.distance = (float) Math.hypot(result.point.x - touch.x, result.point.y - touch.y);
        return result;
    }

    private static float distanceAt(float t, PointF touch, PointF start, PointF cp1, PointF cp2, PointF end) {
        float x = cubic(t, start.x, cp1.x, cp2.x, end.x);
        float y = cubic(t, start.y, cp1.y, cp2.y, end.y);
        return (float) Math.hypot(x - touch.x, y - touch.y);
    }

    /**
     * Control points of the smooth (natural spline) curve through three points {start, middle,
     * end}, made of the segments start-middle and middle-end. first holds the outer handles (of the
     * first segment at start, of the second segment at end), second the inner ones (of the first
     * segment at middle, of the second segment at middle); the inner pair lies on one line through
     * the middle point, so the curve has no corner there.
     */
    public static Pair<PointF[], PointF[]> smoothControlPoints(PointF[] points) {
        PointF k0 = points[0];
        PointF k1 = points[1];
        PointF k2 = points[2];
        float dx = (k2.x - k0.x) / 6f;
        float dy = (k2.y - k0.y) / 6f;
        PointF innerAfter = new PointF(k1.x + dx, k1.y + dy);
        PointF innerBefore = new PointF(k1.x - dx, k1.y - dy);
        PointF outerStart = new PointF((k0.x + k1.x - dx) / 2f, (k0.y + k1.y - dy) / 2f);
        PointF outerEnd = new PointF((k2.x + innerAfter.x) / 2f, (k2.y + innerAfter.y) / 2f);
        return new Pair<>(new PointF[] {outerStart, outerEnd}, new PointF[] {innerBefore, innerAfter});
    }

    /**
     * Controls that make the segment from start to end a straight line, at a third and two thirds
     * of the way, so a line can be blended with a curved segment.
     */
    public static Pair<PointF, PointF> lineControlPoints(PointF start, PointF end) {
        return new Pair<>(lerp(start, end, 1f / 3f), lerp(start, end, 2f / 3f));
    }

    /**
     * Controls of one segment from prev's vertex to next's vertex that stands for the two segments
     * through removed (prev-removed with removed's controls, removed-next with next's controls).
     * The outer handles keep their directions; their lengths are chosen so that the new segment
     * passes through the removed vertex at the parameter given by the chord lengths. Null when no
     * such lengths exist (parallel handles or a zero-length chord): the segment is then a line.
     */
    public static Pair<PointF, PointF> removeControlPoints(CubicCurveData prev, CubicCurveData removed, CubicCurveData next) {
        PointF p0 = prev.getVertex();
        PointF mid = removed.getVertex();
        PointF p3 = next.getVertex();
        PointF c1 = removed.getControlPoint1();
        PointF c2 = next.getControlPoint2();
        if (p0 == null || mid == null || p3 == null || c1 == null || c2 == null) {
            return null;
        }
        float len1 = (float) Math.hypot(mid.x - p0.x, mid.y - p0.y);
        float len2 = (float) Math.hypot(p3.x - mid.x, p3.y - mid.y);
        if (len1 + len2 <= 0f) {
            return null;
        }
        float t = len1 / (len1 + len2);
        float u = 1 - t;
        // B(t) = u^3 p0 + 3u^2t (p0 + a*d1) + 3ut^2 (p3 + b*d2) + t^3 p3 = mid, solved for a, b.
        float d1x = c1.x - p0.x, d1y = c1.y - p0.y;
        float d2x = c2.x - p3.x, d2y = c2.y - p3.y;
        float k1 = 3 * u * u * t;
        float k2 = 3 * u * t * t;
        float baseX = (u * u * u + k1) * p0.x + (k2 + t * t * t) * p3.x;
        float baseY = (u * u * u + k1) * p0.y + (k2 + t * t * t) * p3.y;
        float rx = mid.x - baseX;
        float ry = mid.y - baseY;
        float m11 = k1 * d1x, m12 = k2 * d2x;
        float m21 = k1 * d1y, m22 = k2 * d2y;
        float det = m11 * m22 - m12 * m21;
        if (Math.abs(det) < 1e-6f) {
            return null;
        }
        float a = (rx * m22 - m12 * ry) / det;
        float b = (m11 * ry - rx * m21) / det;
        return new Pair<>(new PointF(p0.x + a * d1x, p0.y + a * d1y), new PointF(p3.x + b * d2x, p3.y + b * d2y));
    }

    private static PointF lerp(PointF a, PointF b, float t) {
        return new PointF(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
    }
}
