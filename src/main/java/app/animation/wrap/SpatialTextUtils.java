/*
 * Stores a spatial text config as JSON in a layer's static property under one fixed key. read and
 * save both pass through requireValid, so only configs that validate are returned or written.
 * write and readRaw lock on the layer object, and write skips identical JSON so that unchanged
 * saves do not mark the content changed.
 */
package app.animation.wrap;

import com.airbnb.lottie.model.layer.Layer;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Objects;

public final class SpatialTextUtils {

    private static final String KEY = "text_spatial_path_v1";

    /**
     * Returns a validated copy and throws one exception joining all messages with "; ".
     */
    public static SpatialTextConfig requireValid(SpatialTextConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("Missing spatial text config");
        }
        SpatialTextConfig copy = config.copy();
        List<String> errors = copy.validate();
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(String.join("; ", errors));
        }
        return copy;
    }

    public static SpatialTextConfig read(Layer layer) {
        String json = readRaw(layer);
        // A layer without the property yields the default config.
        return requireValid(json == null ? new SpatialTextConfig() :
                JSON.parseObject(json, SpatialTextConfig.class));
    }

    public static void save(Layer layer, SpatialTextConfig config) {
        write(layer, JSON.toJSONString(requireValid(config)));
    }

    public static void write(Layer layer, String json) {
        synchronized (layer) {
            if (Objects.equals(readRaw(layer), json)) {
                return;
            }
            // A null string removes the property instead of storing it.
            if (json == null) {
                layer.getLayerState().removeStaticProperty(KEY);
            } else {
                layer.getLayerState().addStaticProperty(KEY, json);
            }
        }
        // Runs outside the lock and only after an actual change.
        layer.markContentChanged(true, 16);
    }

    public static String readRaw(Layer layer) {
        synchronized (layer) {
            return (String) layer.getLayerState().getStaticObjectProperty(KEY, String.class);
        }
    }
}
