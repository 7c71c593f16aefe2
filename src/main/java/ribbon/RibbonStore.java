/*
 * Reads and writes a RibbonConfig as JSON in a layer's static property. Both load and store
 * validate a copy and throw IllegalArgumentException with the joined messages when validation
 * fails. storeJson writes only when the text differs and then asks the layer to refresh its
 * ribbon, geometry and resources.
 */
package ribbon;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.airbnb.lottie.persist.BaseAnimatablesState;
import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Objects;

/**
 * Owns the {@code ribbon_scroll_v1} static-property codec and ensures every persisted or loaded
 * ribbon configuration has passed {@link RibbonConfig#validate()}.
 */
public final class RibbonStore {
    private static final String PROPERTY_KEY = "ribbon_scroll_v1";

    public static RibbonConfig loadConfig(Layer layer) {
        String json = readJson(layer);
        // With no stored property the defaults are returned, after passing the same validation.
        return checkedCopy(json == null
                ? new RibbonConfig() : JSON.parseObject(json, RibbonConfig.class));
    }

    public static void store(Layer layer, RibbonConfig config) {
        storeJson(layer, JSON.toJSONString(checkedCopy(config)));
    }

    public static RibbonConfig checkedCopy(RibbonConfig config) {
        if (config == null) throw new IllegalArgumentException("Missing ribbon configuration");
        RibbonConfig copy = config.copy();
        List<String> errors = copy.validate();
        if (!errors.isEmpty()) throw new IllegalArgumentException(String.join("; ", errors));
        return copy;
    }

    /**
     * A null json removes the property. The comparison and the write share the layer lock. The
     * refresh calls run after that lock is released and are skipped when the stored text was
     * already equal.
     */
    public static void storeJson(Layer layer, String json) {
        boolean changed;
        synchronized (layer) {
            changed = !Objects.equals(readJson(layer), json);
            if (changed) {
                if (json == null) {
                    layer.getLayerState().removeStaticProperty(PROPERTY_KEY);
                } else {
                    layer.getLayerState().addStaticProperty(PROPERTY_KEY, json);
                }
            }
        }
        if (!changed) return;

        if (layer instanceof ImageLayer imageLayer) imageLayer.updateRibbon();
        layer.rebuildGeometry(true);
        layer.setResourcesDirty(true);
        layer.markChanged(true);
    }

    /**
     * Returns null without looking up the key when the state's name2value map is null.
     */
    public static String readJson(Layer layer) {
        synchronized (layer) {
            BaseAnimatablesState state = layer.getLayerState();
            return state.name2value == null ? null
                    : (String) state.getStaticObjectProperty(PROPERTY_KEY, String.class);
        }
    }
}
