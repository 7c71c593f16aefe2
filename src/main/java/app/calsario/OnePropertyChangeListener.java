/*
 * Turns drags on a one-value slider into filter writes and one undo entry. onDragStart must come
 * first: it records the current value, the editor's start time and whether a keyframe exists
 * there. Each move writes the scaled value live. onDragEnd posts a OnePropertyChangeAction with
 * the final value and the recorded one.
 */
package app.calsario;

import app.filter.FilterSpec;
import com.elrirel.utils.UserAction;
import layout.ae.ui.animationassistlayout.ValueChangeListener;

import java.lang.ref.WeakReference;

class OnePropertyChangeListener implements ValueChangeListener {
    final SpecialEffectEditor owner;
    final FilterSpec filter;
    final FilterSpec.FilterPropertyItem item;

    int savedValue;
    double startTime;
    boolean hasKeyframe;
    final WeakReference layoutRef;

    public OnePropertyChangeListener(SpecialEffectEditor owner, FilterSpec filter, FilterSpec.FilterPropertyItem property, WeakReference ref) {
        this.owner = owner;
        this.filter = filter;
        item = property;
        layoutRef = ref;
    }

    @Override
    public void onDragStart() {
        hasKeyframe = false;
        savedValue = (Integer) filter.getCurrentValue(item.key);
        startTime = owner.startTime;
        if (filter.getKeyframeAt(item.key, startTime) != null) {
            hasKeyframe = true;
        }
    }

    @Override
    public void onValueChanged(float dragValue) {
        // Slider floats are scaled by 100 and truncated toward zero, e.g. 0.456 becomes 45 and
        // -0.129 becomes -12.
        filter.setValue(item.key, (int) (dragValue * 100), startTime);
    }

    @Override
    public void onDragEnd(float dragValue) {
        UserAction act = new OnePropertyChangeAction(this, owner.layer,
                Double.valueOf(startTime),
                filter, (int) (dragValue * 100), savedValue, hasKeyframe);
        owner.timeline.getUndoManager().add(act);
    }

}
