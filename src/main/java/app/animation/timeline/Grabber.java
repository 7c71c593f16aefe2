package app.animation.timeline;

import ae.melvinor.ResourceHolder;
import ae.melvinor.ResourceManager;

/**
 * Media a layer's older saved state named by its creator data (for example the audio fragments of
 * {@link app.audio.effect.AudioGrabber}); it is turned into a resource of the work when the layer
 * is loaded.
 */
public interface Grabber {
    /** Creates the resource in the manager, or returns null when there is nothing to create. */
    ResourceHolder createSource(ResourceManager manager);
}
