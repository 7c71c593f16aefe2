package planar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;

/**
 * A graph of nodes, edges and directed edges.
 */
public abstract class Graph {

    /**
     * All the edges in the graph. Edges contains the directed edges.
     */
    public Set edges = new HashSet();

    /**
     * All the directed edges in the graph.
     */
    public Set dirEdges = new HashSet();

    /**
     * All the nodes in the graph.
     */
    public NodeMap nodes = new NodeMap();

    /**
     * Adds a new directed edge, but does not add it nodes, or the opposite edge.
     */
    public void addDirEdge(DirectedEdge dirEdge) {
        // dirEdges is a HashSet, so adding the same directed edge again leaves the set unchanged.
        dirEdges.add(dirEdge);
    }

    /**
     * Adds a new Edge, but does not add its nodes.
     * When adding the edge, its corresponding directional edges are added as well.
     */
    public void addEdge(Edge edge) {
        // The edge must already be linked, because getDirEdge reads the array that Edge.link
        // creates. An unlinked edge throws NullPointerException here.
        edges.add(edge);
        DirectedEdge dirEdge1 = edge.getDirEdge(0);
        DirectedEdge dirEdge2 = edge.getDirEdge(1);
        addDirEdge(dirEdge1);
        addDirEdge(dirEdge2);
    }

    /**
     * Adds a new node to the nodelist.
     * This does not add any edges.
     */
    public void addNode(Node n) {
        // A node at an existing coordinate replaces the stored node, and its edges are not merged
        // with the old ones.
        nodes.add(n);
    }

    /**
     * Find node given a coordinate object.
     * @return null if node did not exist.
     */
    public Node findNode(Coordinate coordinate) {
        return nodes.find(coordinate);
    }

    /**
     * Gets all the nodes in the graph that the specified degree.
     */
    public List getNodesOfDegree(int degreeTarget) {
        // Scans every node in coordinate order and returns an empty list when none match.
        List lis = new ArrayList();
        for (Iterator it = nodeIterator(); it.hasNext(); ) {
            Node node = (Node) it.next();
            int degree = node.getDegree();
            if(degree == degreeTarget)
                lis.add(node);
        }
        return lis;
    }

    /**
     * Gets an iterator over the nodes.
     * @return Node iterator.
     */
    public Iterator nodeIterator() {
        return nodes.iterator2();
    }
}
