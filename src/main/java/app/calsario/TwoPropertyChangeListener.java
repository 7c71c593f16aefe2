package app.calsario;

import app.filter.FilterSpec;
import com.elrirel.utils.UserAction;
import layout.ae.ui.animationassistlayout.PointChangeListener;

import java.lang.ref.WeakReference;

/**
 * Turns a two-axis drag into one undoable action. Each axis is scaled by 100 and truncated, so 0.5
 * and 0.999 become 50 and 99.
 */
class TwoPropertyChangeListener implements PointChangeListener {
    final SpecialEffectEditor owner;
    final FilterSpec filter;
    final FilterSpec.FilterPropertyItem item;

    int[] savedValues;
    double startTime;
    boolean hasKeyframe;
    final WeakReference layoutRef;
    /**
     * Scratch array for the live moves. Each write passes a copy, because the stored keyframe
     * keeps the array it is given and a later drag at another frame would change it.
     */
    int[] valueBuffer;

    public TwoPropertyChangeListener(SpecialEffectEditor owner, FilterSpec filter, FilterSpec.FilterPropertyItem property, WeakReference ref) {
        this.owner = owner;
        this.filter = filter;
        item = property;
        layoutRef = ref;
        valueBuffer = new int[2];
    }

    @Override
    public void onDragStart() {
        hasKeyframe = false;
        // Keeps a copy of the array that getCurrentValue returns, so later writes into that same
        // array do not change the values restored by undo.
        int[] current = (int[])filter.getCurrentValue(item.key);
        savedValues = current == null ? null : current.clone();
        startTime = owner.startTime;
        if (filter.getKeyframeAt(item.key, startTime) != null) {
            hasKeyframe = true;
        }
    }

    @Override
    public void onPointChanged(float dragX, float dragY) {
        valueBuffer[0] = (int) (dragX * 100);
        valueBuffer[1] = (int) (dragY * 100);
        filter.setValue(item.key, valueBuffer.clone(), startTime);
    }

    @Override
    public void onDragEnd(float dragX, float dragY) {
        // A fresh array, so the values recorded for undo are not the shared valueBuffer.
        int[] values = new int[2];
        values[0] = (int) (dragX * 100);
        values[1] = (int) (dragY * 100);
        UserAction act = new TwoPropertyChangeAction(this, owner.layer,
                Double.valueOf(startTime),
                values[0],
                values[1],
                filter, savedValues, hasKeyframe);
        owner.timeline.getUndoManager().add(act);
    }
}
