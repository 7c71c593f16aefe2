/*
 * Reference to a node with a label, key and timestamp. Equality compares only labels, ignoring
 * case, so key and timestamp never affect it; an argument of another type prints the cast failure
 * and falls back to identity.
 */
package app.model;

public class NodeRef {
    public String label;
    public String key;
    public long timestamp;


    public NodeRef(String txt, String key, long timestamp) {
        this.label = txt;
        this.key = key;
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        try {
            NodeRef nr = (NodeRef) o;
            return label.equalsIgnoreCase(nr.label);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }
}
