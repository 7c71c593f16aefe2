/*
 * Signals that a text motion preset cannot be combined with thick text, and logs the preset as
 * soon as it is built. The layer-aware constructor keeps weak references to the text layer and,
 * only if the layer is listed in its parent, to that parent. It also records a fingerprint of the
 * layer and its ancestors built by describeLayer. isUnchanged and isObsolete later rebuild that
 * fingerprint and recheck attachment, so a caller holding the error can tell whether it still
 * applies. find walks a cause chain to recover the exception when another throwable wraps it.
 */
package layout.ae.textmotion;

import com.airbnb.lottie.model.layer.CompositionModeState;
import com.airbnb.lottie.model.layer.CompositionModel;
import com.airbnb.lottie.model.layer.ExtrudableLayer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.FilterState;
import com.airbnb.lottie.persist.KeyframeState;
import com.airbnb.lottie.persist.LayerState;
import com.airbnb.lottie.persist.PropertyItem;
import com.alibaba.fastjson.JSON;

import app.anim.FilterEffect;
import app.util2.AppLogger;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

public final class TextMotionCompatibilityException extends IllegalStateException {
    private final String preset;
    /**
     * Weak so a retained exception does not keep the layer alive; null when the preset-only
     * constructor was used, which makes isUnchanged always true and isObsolete always false.
     */
    private WeakReference<TextLayer> layer;
    private WeakReference<CompositionModel> attachedParent;
    /**
     * Fingerprint captured when the exception was raised; isUnchanged compares a fresh
     * describeLayer result against it.
     */
    private String failedState;

    public TextMotionCompatibilityException(String preset) {
        super("文字动效与厚度不兼容，无法预览或生成。");
        this.preset = preset;
        AppLogger.error(
                "TextMotion",
                "Text motion %s requires flat text; thick text cannot render this composite effect",
                preset
        );
    }

    public TextMotionCompatibilityException(TextLayer layer, String preset) {
        this(preset);
        this.layer = new WeakReference<>(layer);
        CompositionModel parent = layer.getContainerParent();
        // A parent that does not list the layer is not recorded, so a layer detached at
        // construction is never held to the attachment check.
        if (parent != null && parent.getLayerList().contains(layer)) {
            attachedParent = new WeakReference<>(parent);
        }
        failedState = describeLayer(layer);
    }

    /**
     * Builds a '|'-prefixed segment holding the default value as JSON, the animated and continuous
     * flags, then one segment per keyframe. A null state writes "|none", so an absent state and a
     * present one never print alike.
     */
    public static void appendState(StringBuilder out, AnimatableState<?> state) {
        if (state == null) {
            out.append("|none");
            return;
        }
        out.append('|')
                .append(JSON.toJSONString(state.defaultValue))
                .append(':')
                .append(state.isAnimated)
                .append(':')
                .append(state.isContiousKeyframe);
        if (state.keyframeStates == null) return;
        for (KeyframeState keyframe : state.keyframeStates) {
            out.append('|').append(keyframe.fStartTime)
                    .append(':').append(JSON.toJSONString(keyframe.getStartValue()))
                    .append(':').append(keyframe.interpolateName)
                    .append(':').append(keyframe.interpolateParametes == null
                            ? "null" : new TreeMap<>(keyframe.interpolateParametes))
                    .append(':').append(keyframe.pathCp1)
                    .append(':').append(keyframe.pathCp2);
        }
    }

    /** Fingerprint of the text layer and its ancestor chain, used to detect later edits. */
    public static String describeLayer(TextLayer layer) {
        StringBuilder out = new StringBuilder();
        out.append(layer.Fc()).append('|').append(layer.pc());
        appendState(out, layer.Bc().findAnimatableState("thick"));
        ExtrudableLayer current = layer;
        // Climbs through every container up to the root, so retiming, re-speeding or refiltering
        // any ancestor also changes the fingerprint.
        while (current != null) {
            LayerState state = current.getLayerState();
            out.append('|').append(state.getId())
                    .append(':').append(state.enable3D)
                    .append(':').append(state.fStartTime)
                    .append(':').append(state.fEndTime)
                    .append(':').append(state.fBaseTime)
                    .append(':').append(state.speed)
                    .append(':').append(state.isReverse)
                    .append(':').append(current.getTimeStretch());
            appendState(out, state.speedState);
            if (current instanceof CompositionModel) {
                // Layers of type CompositionModel are assumed to carry a CompositionModeState; any other state
                // type would throw ClassCastException here.
                CompositionModeState composition = (CompositionModeState) state;
                out.append(':').append(composition.getFResStartTime())
                        .append(':').append(composition.getFResEndTime());
            }
            for (FilterEffect imageLayer : current.getEffectTimeline().getEffects()) {
                FilterState filter = imageLayer.getFilterState();
                if (filter == null) continue;
                out.append('|').append(filter.filterCreator)
                        .append(':').append(filter.fStartTime)
                        .append(':').append(filter.fEndTime)
                        .append(':').append(filter.name2value == null ? "null" : new TreeMap<>(filter.name2value));
                List<PropertyItem> properties = filter.getAllPropertyItem();
                // Sorting by name gives a stable property order; String.valueOf lets a null name
                // sort as the text "null" instead of throwing.
                properties.sort(Comparator.comparing(item -> String.valueOf(item.name)));
                for (PropertyItem property : properties) {
                    out.append(':').append(property.name)
                            .append(':').append(property.propertyType)
                            .append(':').append(property.fFrameOfSetAnimated);
                    appendState(out, filter.findStateById(property.animatableObjectId));
                }
            }
            current = current.getContainerParent();
        }
        return out.toString();
    }

    /**
     * Returns the first match found on the cause chain, starting with the throwable itself, or
     * null when none is found or the input is null.
     */
    public static TextMotionCompatibilityException find(Throwable throwable) {
        Throwable current = throwable;
        while (current != null) {
            if (current instanceof TextMotionCompatibilityException) {
                return (TextMotionCompatibilityException) current;
            }
            current = current.getCause();
        }
        return null;
    }

    public String getPreset() {
        return preset;
    }

    /**
     * True only for a layer-aware exception whose layer was collected, detached or edited since it
     * was raised.
     */
    public boolean isObsolete() {
        return layer != null && !isUnchanged();
    }

    public boolean isUnchanged() {
        if (layer == null) return true;
        TextLayer current = layer.get();
        // A collected layer counts as changed, since nothing is left to compare.
        if (current == null) return false;
        CompositionModel parent = attachedParent == null ? null : attachedParent.get();
        if (attachedParent != null) {
            if (parent == null || !parent.getLayerList().contains(current)) return false;
            CompositionModel ancestor = parent;
            // Each ancestor must still be listed in its own parent, so detaching any container
            // above the layer also counts as a change.
            while (ancestor.getContainerParent() != null) {
                if (!ancestor.getContainerParent().getLayerList().contains(ancestor)) return false;
                ancestor = ancestor.getContainerParent();
            }
        }
        // Objects.equals also covers a null fingerprint, although the layer constructor always
        // sets one.
        return Objects.equals(failedState, describeLayer(current));
    }
}
