/*
 * Holds the out-edges of a node and sorts them by direction only when they are next read.
 */
package planar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EdgeList {
    public List<DirectedEdge> edges = new ArrayList<>();
    /**
     * Cleared by every add, so the next read sorts again.
     */
    public boolean sorted = false;

    public EdgeList() {
    }

    public void add(DirectedEdge de) {
        edges.add(de);
        sorted = false;
    }

    public int size() {
        return edges.size();
    }

    public List<DirectedEdge> getEdges() {
        // Sorts in place and returns the live list. Edges added straight to that list bypass the
        // flag and are not resorted.
        sort();
        return edges;
    }

    public final void sort() {
        if (!sorted) {
            Collections.sort(edges);
            sorted = true;
        }
    }
}
