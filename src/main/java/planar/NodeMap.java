package planar;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.locationtech.jts.geom.Coordinate;

/**
 * A map of coordinates and nodes.
 */
public class NodeMap {
    //<Coordinate, Node>
    public Map nodeMap = new TreeMap();

    /**
     * Adds an existing node to the nodelist.
     * @return The node
     */
    public Node add(Node n) {
        // The TreeMap orders keys by Coordinate's comparison, so a node with the same x and y
        // replaces the earlier one.
        nodeMap.put(n.getCoordinate(), n);
        return n;
    }

    /**
     * Find node given a coordinate object.
     * @return null if node did not exist.
     */
    public Node find(Coordinate coordinate) {
        return  (Node)nodeMap.get(coordinate);
    }

    /**
     * Gets an iterator over the nodes.
     * @return Node iterator.
     */
    public Iterator iterator2() {
        // Nodes come out in coordinate order, not insertion order.
        return nodeMap.values().iterator();
    }
}
