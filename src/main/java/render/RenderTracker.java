package render;

import com.airbnb.lottie.model.layer.BaseLayer;

import java.util.LinkedHashMap;
import java.util.Map;

import app.render.MaskEffectLayer;

/**
 * The effect layers a layer renderer draws through, each with the name of the layer it was made
 * for. The renderer tracks an effect layer while it uses it and untracks it before destroying it,
 * so the tracker never holds a destroyed layer.
 */
public class RenderTracker {
    /** The renderer the tracked effect layers draw for. */
    public final BaseLayer owner;
    private final Map<MaskEffectLayer, String> tracked = new LinkedHashMap<>();

    public RenderTracker(BaseLayer owner) {
        this.owner = owner;
    }

    /** Tracks the effect layer under the layer name, or renames it when already tracked. */
    public synchronized void track(MaskEffectLayer effects, String layerName) {
        if (effects != null) {
            tracked.put(effects, layerName);
        }
    }

    /** Stops tracking the effect layer; a null or untracked one is ignored. */
    public synchronized void untrack(MaskEffectLayer effects) {
        if (effects != null) {
            tracked.remove(effects);
        }
    }
}
