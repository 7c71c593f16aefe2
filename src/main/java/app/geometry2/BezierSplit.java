package app.geometry2;

import android.graphics.PointF;

/** One half of a cubic segment cut in two: its two control points and its end vertex. */
public class BezierSplit {
    public PointF control1;
    public PointF control2;
    public PointF vertex;
}
