/*
 * Tree node holding a title, a key, a parent reference and child references. Equality compares
 * only keys, ignoring case; an argument of another type prints the cast failure and falls back to
 * identity.
 */
package app.model;

import java.util.List;

public class ItemNode {
    public String title;
    public String key;
    public NodeRef parent;
    public List<NodeRef> children;


    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        try {
            ItemNode nr = (ItemNode) o;
            // Keys compare case-insensitively; a null key here throws NullPointerException.
            return key.equalsIgnoreCase(nr.key);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }
}
