/*
 * Time effect backed by a FilterState and attached together with its layer.
 */
package app.anim;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.FilterState;

public interface FilterEffect extends TimeEffect {
    FilterState getFilterState();
    void attach(Layer layer, FilterState state);
}
