/*
 * Bridges color picker callbacks to one filter property. onColorSelectionEnd records the current
 * color, the editor's start time and whether a keyframe sits there. Previews write straight to the
 * filter at owner.startTime with the default interpolator. onColorApplied wraps the recorded state
 * and the new color into a ColorChangeAction on the undo manager.
 */
package app.calsario;

import app.filter.FilterSpec;
import interpolation.Interpolators;
import com.elrirel.utils.UserAction;
import layout.ae.ui.animationassistlayout.EditColorLayout;

import java.lang.ref.WeakReference;

class ColorChangeListener implements EditColorLayout.ColorChangeListener {
    final SpecialEffectEditor owner;
    final FilterSpec.FilterPropertyItem item;
    final FilterSpec filter;
    final WeakReference layoutRef;

    /**
     * savedColor stays 0 and startTime stays 0.0 until onColorSelectionEnd runs, so an apply
     * before that records those as the previous color and time.
     */
    int savedColor;
    double startTime;
    boolean hasKeyframe;

    public ColorChangeListener(SpecialEffectEditor owner, FilterSpec.FilterPropertyItem property, FilterSpec filter, WeakReference ref) {
        this.owner = owner;
        item = property;
        this.filter = filter;
        layoutRef = ref;
        savedColor = 0;
        hasKeyframe = false;
    }

    @Override
    public void onColorSelectionEnd() {
        hasKeyframe = false;
        savedColor = (Integer) item.valueSource.getCurrent();
        startTime = owner.startTime;
        if (filter.getKeyframeAt(item.key, startTime) != null) {
            hasKeyframe = true;
        }
    }

    @Override
    public void onColorPreview(int color) {
        filter.setValueWithInterpolator(item.key, color, owner.startTime, Interpolators.DEFAULT);
    }

    @Override
    public void onColorApplied(int color) {
        UserAction act = new ColorChangeAction(this, owner.layer,
                Double.valueOf(startTime),
                filter, color, savedColor, hasKeyframe);
        owner.timeline.getUndoManager().add(act);
    }
}
