/*
 * Undo entry for one applied color on a filter property. perform writes the new color at the
 * stored layer time and undo writes the previous one back. Each step first passes that time,
 * converted through layer.toTimelineTime, to the timeline's setZoom. It then updates the color
 * layout through the listener's weak reference, if the layout still exists and the filter is the
 * editor's current effect.
 */
package app.calsario;

import app.filter.FilterSpec;
import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.utils.UserAction;
import layout.ae.ui.animationassistlayout.EditColorLayout;

class ColorChangeAction extends UserAction {
    int color, previousColor;
    FilterSpec filter;
    Layer layer;
    Double time;
    /**
     * True when a keyframe already sat at time as the selection ended; undo uses it to decide
     * whether to remove the keyframe at time.
     */
    boolean hadKeyframe;
    ColorChangeListener listener;

    public ColorChangeAction(ColorChangeListener listener, Layer layer, Double time, FilterSpec filter, int color, int previousColor, boolean hadKeyframe) {
        this.listener = listener;
        this.layer = layer;
        this.time = time;
        this.filter = filter;
        this.color = color;
        this.previousColor = previousColor;
        this.hadKeyframe = hadKeyframe;
    }

    @Override
    public void perform() {
        listener.owner.timeline.setZoom(layer.toTimelineTime(time));
        filter.setValue(listener.item.key, color, time);
        if (filter == listener.owner.effectData) {
            EditColorLayout prop = (EditColorLayout) listener.layoutRef.get();
            if (prop != null) {
                prop.setCurrentColor(color);
            }
        }
    }

    @Override
    public void undo() {
        listener.owner.timeline.setZoom(layer.toTimelineTime(time));
        filter.setValue(listener.item.key, previousColor, time);
        boolean hasKeyframe = filter.hasKeyframes(listener.item.key);
        if (!hadKeyframe && hasKeyframe) {
            filter.removeKeyframe(listener.item.key, time);
        }
        if (filter == listener.owner.effectData) {
            EditColorLayout prop = (EditColorLayout) listener.layoutRef.get();
            if (prop != null) {
                prop.setCurrentColor(previousColor);
            }
        }
    }
}
