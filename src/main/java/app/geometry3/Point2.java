/*
 * Stores a 2D point, narrowing double inputs to float coordinates.
 */
package app.geometry3;

public class Point2 {

    public float x;

    public float y;

    public Point2(double x, double y) {
        this.x = (float) x;
        this.y = (float) y;
    }
}
