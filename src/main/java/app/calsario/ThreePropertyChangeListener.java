/*
 * Turns drags on a three-value control into filter writes and one undo entry. onDragStart records
 * the array returned by getCurrentValue, the editor's start time and whether a keyframe exists
 * there. Each move writes a fresh array of the three scaled values at that time. onDragEnd posts a
 * ThreePropertyChangeAction with the final values and the recorded ones.
 */
package app.calsario;

import app.filter.FilterSpec;
import com.elrirel.utils.UserAction;
import layout.ae.ui.animationassistlayout.Point3ChangeListener;

import java.lang.ref.WeakReference;

class ThreePropertyChangeListener implements Point3ChangeListener {
    final SpecialEffectEditor owner;
    final FilterSpec filter;
    final FilterSpec.FilterPropertyItem item;

    int[] savedValues;
    double startTime;
    boolean hasKeyframe;
    final WeakReference layoutRef;

    public ThreePropertyChangeListener(SpecialEffectEditor owner, FilterSpec filter, FilterSpec.FilterPropertyItem property, WeakReference ref) {
        this.owner = owner;
        this.filter = filter;
        item = property;
        layoutRef = ref;
    }

    @Override
    public void onDragStart() {
        hasKeyframe = false;
        savedValues = (int[])filter.getCurrentValue(item.key);
        startTime = owner.startTime;
        if (filter.getKeyframeAt(item.key, startTime) != null) {
            hasKeyframe = true;
        }
    }

    @Override
    public void onPointChanged(float dragX, float dragY, float dragZ) {
        // Each axis is scaled by 100 and truncated toward zero, e.g. (0.5, 1.25, -0.129) becomes
        // {50, 125, -12}.
        int[] values = new int[]{(int) (dragX * 100), (int) (dragY * 100), (int) (dragZ * 100)};
        filter.setValue(item.key, values, startTime);
    }

    @Override
    public void onDragEnd(float dragX, float dragY, float dragZ) {
        int[] prevValues = savedValues;
        int[] values = new int[]{(int) (dragX * 100), (int) (dragY * 100), (int) (dragZ * 100)};
        UserAction act = new ThreePropertyChangeAction(this, owner.layer,
                Double.valueOf(startTime),
                filter,values, prevValues, hasKeyframe);
        owner.timeline.getUndoManager().add(act);
    }
}
