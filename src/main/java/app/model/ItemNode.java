package app.model;

import java.util.List;

public class ItemNode {
    public String title;
    public String key;
    public NodeRef parent;
    public List<NodeRef> children;


    @Override
    public boolean equals(Object o) {
        try {
            ItemNode nr = (ItemNode) o;
            // Keys compare case-insensitively; a null key here throws NullPointerException, and a
            // null argument falls to the catch-free cast.
            return key.equalsIgnoreCase(nr.key);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }
}
