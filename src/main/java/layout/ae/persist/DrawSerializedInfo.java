/*
 * Serializable base whose drawClassName string is set by each subtype to tag itself.
 */
package layout.ae.persist;

import java.io.Serializable;

public class DrawSerializedInfo implements Serializable {
    public String drawClassName;
}
