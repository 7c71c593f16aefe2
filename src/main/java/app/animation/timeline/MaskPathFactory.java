/*
 * Factory that turns a ResourceManager into a ResourceHolder for a mask path.
 */
package app.animation.timeline;

import ae.melvinor.ResourceHolder;
import ae.melvinor.ResourceManager;

public interface MaskPathFactory {
    ResourceHolder create(ResourceManager manager);
}
