/*
 * Models one direction of a planar graph edge, leaving a node toward a coordinate. Its quadrant
 * and angle are fixed at construction. The comparison orders the out-edges of a node by direction,
 * counterclockwise from the positive x axis, checking the quadrant first and then the orientation
 * within a quadrant. Edge.link fills in the owning edge and the opposite direction.
 */
package planar;

import org.locationtech.jts.algorithm.Orientation;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Quadrant;

public class DirectedEdge extends GraphComponent implements Comparable {
    public Edge edge;
    public Node from;
    public Node to;
    public Coordinate fromCoord;
    public Coordinate toCoord;
    public boolean forward;
    public int quadrant;
    /**
     * In radians from atan2, in the range -π to π. compareDirection does not use it.
     */
    public double angle;
    /**
     * The opposite direction of the same edge, set by Edge.link; null until then.
     */
    public DirectedEdge sym = null;

    /**
     * Creates a new directed edge on these two nodes, with the given end coordinate.
     */
    public DirectedEdge(Node from, Node to, Coordinate toCoord, boolean forward) {
        this.from = from;
        this.to = to;
        this.forward = forward;

        fromCoord = from.getCoordinate();
        this.toCoord = toCoord;

        // Direction is measured from the from-node's coordinate to toCoord, which need not be the
        // to-node's coordinate. dx = 1 and dy = 1 give quadrant 0 (north-east) and an angle of
        // π/4.
        double dx = toCoord.x - fromCoord.x;
        double dy = toCoord.y - fromCoord.y;
        quadrant = Quadrant.quadrant(dx, dy);

        angle = Math.atan2(dy, dx);
    }

    public boolean isForward() {
        return forward;
    }

    public Node getFrom() {
        return from;
    }

    public Node getTo() {
        return to;
    }

    public Edge getEdge() {
        return edge;
    }

    public DirectedEdge getSym() {
        return sym;
    }

    public void setSym(DirectedEdge sym) {
        this.sym = sym;
    }

    public void setEdge(Edge edge) {
        this.edge = edge;
    }
    
    public int compareDirection(DirectedEdge e) {
        if (quadrant > e.quadrant) {
            return 1;
        }
        if (quadrant < e.quadrant) {
            return -1;
        }
        // Within one quadrant, the result is 1 when this edge's end lies counterclockwise of e's
        // line, so this edge sorts after e. It is -1 when clockwise and 0 when collinear. Using
        // e.fromCoord only makes sense when both edges leave the same node.
        return Orientation.index(e.fromCoord, e.toCoord, toCoord);
    }

    @Override
    public int compareTo(Object obj) {
        return compareDirection((DirectedEdge) obj);
    }
}
