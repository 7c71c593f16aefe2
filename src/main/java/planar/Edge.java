/*
 * Represents an undirected edge as the pair of its two opposite directed edges.
 */
package planar;

public class Edge extends GraphComponent {
    public DirectedEdge[] dirEdges;

    public DirectedEdge getDirEdge(int i) {
        return dirEdges[i];
    }

    public void link(DirectedEdge de0, DirectedEdge de1) {
        // Graph.addEdge reads both entries, so link must run before the edge is added to a graph.
        // Each call registers the out-edges with their nodes again.
        dirEdges = new DirectedEdge[]{de0, de1};
        de0.setEdge(this); 
        de1.setEdge(this);
        de0.setSym(de1); 
        de1.setSym(de0);
        de0.getFrom().addOutEdge(de0); 
        de1.getFrom().addOutEdge(de1);
    }
}
