/*
 * Undo entry for one drag on a two-value property. perform puts x and y into the first two slots
 * of the array and writes it at the stored layer time. undo writes previousValues back and removes
 * the keyframe at that time when none existed at drag start but the key now has keyframes. Both
 * steps refresh the two-value layout if it is still held and the filter is the editor's current
 * effect.
 */
package app.calsario;

import app.filter.FilterSpec;
import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.utils.UserAction;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout;

/**
 * Undo entry for a two-value change. x and y are stored as ints and copied into a copy of the
 * listener's buffer when redone.
 */
class TwoPropertyChangeAction extends UserAction {
    int[] previousValues;
    int x,y;
    FilterSpec filter;
    Layer layer;
    Double time;
    boolean hadKeyframe;
    TwoPropertyChangeListener listener;

    public TwoPropertyChangeAction(TwoPropertyChangeListener listener, Layer layer, Double time, int x, int y, FilterSpec filter, int[] previousValues, boolean hadKeyframe) {
        this.listener = listener;
        this.layer = layer;
        this.time = time;
        this.x = x;
        this.y = y;
        this.filter = filter;
        this.previousValues = previousValues;
        this.hadKeyframe = hadKeyframe;
    }

    @Override
    public void perform() {
        listener.owner.timeline.setZoom(layer.toTimelineTime(time));

        // Copies the listener's buffer, so later live drags do not overwrite the stored values.
        int[] values = listener.valueBuffer.clone();
        values[0] = x;
        values[1] = y;
        filter.setValue(listener.item.key,values, time);
        if (filter == listener.owner.effectData) {
            EditTwoPropertiesLayout prop = (EditTwoPropertiesLayout) listener.layoutRef.get();
            if (prop != null) {
                prop.setFValue(x,y);
            }
        }
    }

    @Override
    public void undo() {
        listener.owner.timeline.setZoom(layer.toTimelineTime(time));
        filter.setValue(listener.item.key, previousValues, time);
        boolean hasKeyframe = filter.hasKeyframes(listener.item.key);
        // hasKeyframes covers the whole key. For example, no keyframe at 2.0 before the drag but
        // one at 2.0 after it means that keyframe is removed, while keyframes at other times stay.
        if (!hadKeyframe && hasKeyframe) {
            filter.removeKeyframe(listener.item.key, time);
        }
        if (filter == listener.owner.effectData) {
            EditTwoPropertiesLayout prop = (EditTwoPropertiesLayout) listener.layoutRef.get();
            if (prop != null) {
                prop.setFValue(previousValues[0],previousValues[1]);
            }
        }
    }
}
