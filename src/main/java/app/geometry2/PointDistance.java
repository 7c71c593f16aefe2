package app.geometry2;

import android.graphics.PointF;

/**
 * Plain Euclidean distance, with the same result as LineSegment.distance.
 */
public class PointDistance {

    /**
     * Returns the distance between two points.
     */
    public static float distance(PointF p1, PointF p2) {
        return (float) Math.sqrt(
                Math.pow((p1.x - p2.x), 2) + Math.pow((p1.y - p2.y), 2));
    }
}
