package planar;

import org.locationtech.jts.geom.Coordinate;

/**
 * Degree counts out-edges. Edge.link registers one directed edge at each end, so for ordinary
 * edges this equals the number of incident edges.
 */
public class Node extends GraphComponent {
    public Coordinate coord;
    public EdgeList edges;

    /**
     * Creates a new node with the given coordinate.
     */
    public Node(Coordinate coord) {
        // Each node gets its own empty edge list unless one is supplied.
        this(coord, new EdgeList());
    }

    /**
     * Creates a new node with the given coordinate and edgelist.
     */
    public Node(Coordinate coord, EdgeList edges) {
        this.coord = coord;
        this.edges = edges;
    }

    /**
     * Add a new out-edge to the node.
     */
    public void addOutEdge(DirectedEdge out) {
        edges.add(out);
    }

    public EdgeList getEdges() {
        return edges;
    }

    public Coordinate getCoordinate() {
        return coord;
    }

    public int getDegree() {
        return edges.size();
    }
}
