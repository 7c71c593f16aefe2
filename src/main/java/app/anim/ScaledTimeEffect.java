package app.anim;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.FilterState;

/**
 * A time effect that rescales its range by frames per second and can be inverted or reset.
 */
public interface ScaledTimeEffect extends TimeEffect {
    /**
     * @param fps frames per second
     */
    boolean setFps(float fps);

    @Override
    String getProperty(String property);

    FilterState getFilterState();

    @Override
    boolean isEnabled();

    /**
     * reverse
     */
    boolean isInverted();

    /**
     * whether it is applicable to the layer
     */
    boolean isApplicable(Layer layer);

    /**
     * revert to default
     */
    void reset();

    /**
     * bind layer
     */
    void bindLayer(Layer layer);
    
    boolean isActive();
}
