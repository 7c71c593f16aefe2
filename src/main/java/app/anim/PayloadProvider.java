package app.anim;

import ae.melvinor.ResourceHolder;

/**
 * provides a payload
 */
public interface PayloadProvider {
    /**
     * Returns the resource this object carries.
     */
    ResourceHolder getPayload();
}
