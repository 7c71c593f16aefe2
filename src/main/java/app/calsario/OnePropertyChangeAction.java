/*
 * Undo entry for one drag on a single integer property, in the times-100 scale the listener
 * writes. perform sets the new value at the stored layer time. undo restores the previous value
 * and removes the keyframe at that time when none existed before the drag but the key now has
 * keyframes. Each step first hands the converted time to the timeline's setZoom, then updates the
 * one-value layout if it is still reachable and belongs to the editor's current effect.
 */
package app.calsario;

import app.filter.FilterSpec;
import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.utils.UserAction;
import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;

class OnePropertyChangeAction extends UserAction {
    int value, previousValue;
    FilterSpec filter;
    Layer layer;
    Double time;
    boolean hadKeyframe;
    OnePropertyChangeListener listener;

    public OnePropertyChangeAction(OnePropertyChangeListener listener, Layer layer, Double time, FilterSpec filter, int value, int previousValue, boolean hadKeyframe) {
        this.listener = listener;
        this.layer = layer;
        this.time = time;
        this.filter = filter;
        this.value = value;
        this.previousValue = previousValue;
        this.hadKeyframe = hadKeyframe;
    }

    @Override
    public void perform() {
        listener.owner.timeline.setZoom(layer.toTimelineTime(time));
        filter.setValue(listener.item.key, value, time);
        if (filter == listener.owner.effectData) {
            EditOnePropertiesLayout prop = (EditOnePropertiesLayout) listener.layoutRef.get();
            // Null once the layout has been collected; the filter value still changes.
            if (prop != null) {
                prop.setValue(value);
            }
        }
    }

    @Override
    public void undo() {
        listener.owner.timeline.setZoom(layer.toTimelineTime(time));
        filter.setValue(listener.item.key, previousValue, time);
        boolean hasKeyframe = filter.hasKeyframes(listener.item.key);
        if (!hadKeyframe && hasKeyframe) {
            filter.removeKeyframe(listener.item.key, time);
        }
        if (filter == listener.owner.effectData) {
            EditOnePropertiesLayout prop = (EditOnePropertiesLayout) listener.layoutRef.get();
            if (prop != null) {
                prop.setValue(previousValue);
            }
        }
    }
}
