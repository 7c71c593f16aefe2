/*
 * Groups four points in fixed order; the points are stored as given, so later changes to them show
 * through.
 */
package app.geometry3;

public class Quad {
    public final Point2 first;

    public final Point2 second;

    public final Point2 third;

    public final Point2 fourth;

    public Quad(Point2 first, Point2 second, Point2 third, Point2 fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

}
