/*
 * Undo entry for one drag on a three-value property, holding the new and previous int arrays in
 * the listener's times-100 scale. perform writes values at the stored layer time. undo writes
 * previousValues back and removes the keyframe at that time if none was there when the drag began
 * but the key now has keyframes. Both steps first pass the converted time to the timeline's
 * setZoom, then refresh the three-value layout when it is still held and the filter is the
 * editor's current effect.
 */
package app.calsario;

import app.filter.FilterSpec;
import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.utils.UserAction;
import layout.ae.ui.animationassistlayout.EditThreePropertiesLayout;

class ThreePropertyChangeAction extends UserAction {
    int[] values, previousValues;
    FilterSpec filter;
    Layer layer;
    Double time;
    boolean hadKeyframe;
    ThreePropertyChangeListener listener;
    public ThreePropertyChangeAction(ThreePropertyChangeListener listener, Layer layer, Double time, FilterSpec filter, int[] values, int[] previousValues, boolean hadKeyframe) {
        this.listener = listener;
        this.layer = layer;
        this.time = time;
        this.filter = filter;
        this.values = values;
        this.previousValues = previousValues;
        this.hadKeyframe = hadKeyframe;
    }

    @Override
    public void perform() {
        listener.owner.timeline.setZoom(layer.toTimelineTime(time));
        filter.setValue(listener.item.key,values, time);
        if (filter == listener.owner.effectData) {
            EditThreePropertiesLayout prop = (EditThreePropertiesLayout) listener.layoutRef.get();
            if (prop != null) {
                prop.setFValue(values[0],values[1],values[2]);
            }
        }
    }

    @Override
    public void undo() {
        listener.owner.timeline.setZoom(layer.toTimelineTime(time));
        filter.setValue(listener.item.key, previousValues, time);
        boolean hasKeyframe = filter.hasKeyframes(listener.item.key);
        if (!hadKeyframe && hasKeyframe) {
            filter.removeKeyframe(listener.item.key, time);
        }
        if (filter == listener.owner.effectData) {
            EditThreePropertiesLayout prop = (EditThreePropertiesLayout) listener.layoutRef.get();
            if (prop != null) {
                // Indexes 0 to 2 are read, so previousValues must hold at least three entries.
                prop.setFValue(previousValues[0],previousValues[1],previousValues[2]);
            }
        }
    }
}
