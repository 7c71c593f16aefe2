/*
 * Base state shared by nodes, edges and directed edges: an arbitrary data payload, plus visited
 * and marked flags for graph traversals. getContext returns that payload.
 */
package planar;

public abstract class GraphComponent {
    public Object data;
    public boolean visited = false;
    public boolean marked = false;
    public GraphComponent() {
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean isVisited) {
        visited = isVisited;
    }

    public Object getContext() {
        return data;
    }
}
