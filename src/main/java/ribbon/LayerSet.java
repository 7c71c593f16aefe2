/*
 * Keeps the resource holders linked to one layer in step with a desired list. It calls addLayer or
 * removeLayer on a holder only when that holder's membership changes, and it locks the instance
 * while doing so.
 */
package ribbon;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ae.melvinor.ResourceHolder;

/**
 * Tracks the resource holders currently attached to a layer, in insertion order.
 */
public final class LayerSet {
    public final Set<ResourceHolder> layers = new LinkedHashSet<>();

    /**
     * The owner is never attached even if listed, and duplicates in desired collapse into one
     * entry. Removal iterates over a copy so the live set can be edited inside the loop.
     */
    public synchronized void updateLayers(com.airbnb.lottie.model.layer.Layer layer,
                                          ResourceHolder owner, List<ResourceHolder> desired) {
        Set<ResourceHolder> target = new LinkedHashSet<>(desired);
        target.remove(owner);

        ArrayList<ResourceHolder> current = new ArrayList<>(layers);
        for (ResourceHolder attached : current) {
            if (!target.contains(attached)) {
                attached.removeLayer(layer);
                layers.remove(attached);
            }
        }
        for (ResourceHolder holder : target) {
            if (layers.add(holder)) holder.addLayer(layer);
        }
    }

    public synchronized void detachAll(com.airbnb.lottie.model.layer.Layer layer) {
        for (ResourceHolder holder : layers) {
            holder.removeLayer(layer);
        }
        layers.clear();
    }
}
