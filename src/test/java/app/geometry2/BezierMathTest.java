package app.geometry2;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Mask and shape editors cut a curve segment in two where a vertex is inserted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BezierMathTest {

    private static void assertPoint(float x, float y, PointF p) {
        assertEquals(x, p.x, 1e-4f);
        assertEquals(y, p.y, 1e-4f);
    }

    @Test
    public void splitCurveCutsAtTheCurvePointAndKeepsBothHalvesOnTheCurve() {
        PointF start = new PointF(0, 0);
        PointF c1 = new PointF(0, 10);
        PointF c2 = new PointF(10, 10);
        PointF end = new PointF(10, 0);
        BezierSplit first = new BezierSplit();
        BezierSplit second = new BezierSplit();

        BezierMath.splitCurve(0.25f, start, c1, c2, end, first, second);

        PointF onCurve = BezierMath.cubicPoint(0.25f, 0, 0, 0, 10, 10, 10, 10, 0);
        assertPoint(onCurve.x, onCurve.y, first.vertex);
        assertPoint(0, 2.5f, first.control1);
        assertPoint(10, 7.5f, second.control2);
        assertPoint(10, 0, second.vertex);
        // A point of the second half at its own t = 0.5 is the whole curve's point at t = 0.625.
        PointF half = BezierMath.cubicPoint(0.5f, first.vertex.x, first.vertex.y, second.control1.x,
                second.control1.y, second.control2.x, second.control2.y, end.x, end.y);
        PointF whole = BezierMath.cubicPoint(0.625f, 0, 0, 0, 10, 10, 10, 10, 0);
        assertPoint(whole.x, whole.y, half);
    }
}
