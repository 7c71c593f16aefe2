/*
 * Holds three animated values for a text range: start, end, and the value stored as range_offset,
 * each built on the owning layer's a. saveState writes them under three keys that the restoring
 * constructor reads back, falling back to 0, 100 and 0 when a key is missing. copyForLayer builds
 * copies bound to another layer.
 */
package app.anim;

import app.animation.animatable.OpacityAnimatable;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.BaseAnimatablesState;

public class TextRangeSelector {

    public Layer layer;
    public OpacityAnimatable rangeStart;
    public OpacityAnimatable rangeEnd;
    public OpacityAnimatable added;

    public TextRangeSelector(Layer parent, OpacityAnimatable start, OpacityAnimatable end, OpacityAnimatable abc) {
        layer = parent;
        rangeStart = start;
        rangeEnd = end;
        added = abc;
    }

    public void saveState(BaseAnimatablesState animatablesState)
    {
        // These keys must match the ones read by the restoring constructor; added is stored under
        // range_offset.
        animatablesState.addAnimatableState("range_start", rangeStart.getState());
        animatablesState.addAnimatableState("range_end", rangeEnd.getState());
        animatablesState.addAnimatableState("range_offset", added.getState());
    }

    public TextRangeSelector copyForLayer( Layer parent)
    {
        return new TextRangeSelector(parent,
                (OpacityAnimatable) rangeStart.copy(parent.a),
                (OpacityAnimatable) rangeEnd.copy(parent.a),
                (OpacityAnimatable) added.copy(parent.a));
    }

    /**
     * True if any non-null value is not static; a null field counts as static.
     */
    public boolean hasAnimatedValues()
    {
        if (rangeStart != null && !rangeStart.isStatic())
            return true;
        if (rangeEnd != null && !rangeEnd.isStatic())
            return true;
        return added != null && !added.isStatic();
    }

    /**
     * 恢复
     */
    public TextRangeSelector(Layer parent, BaseAnimatablesState animatablesState)
    {
        // A missing key falls back to 0 for start, 100 for end and 0 for range_offset, matching
        // the int constructor's arguments.
        layer = parent;
        AnimatableState state1 = animatablesState.findAnimatableState("range_start");
        if (state1 != null)
            rangeStart = new OpacityAnimatable(parent.a, state1);
        else
            rangeStart = new OpacityAnimatable(parent.a, 0);
        state1 = animatablesState.findAnimatableState("range_end");
        if (state1 != null)
            rangeEnd = new OpacityAnimatable(parent.a, state1);
        else
            rangeEnd = new OpacityAnimatable(parent.a, 100);
        state1 = animatablesState.findAnimatableState("range_offset");
        if (state1 != null)
            added = new OpacityAnimatable(parent.a, state1);
        else
            added = new OpacityAnimatable(parent.a, 0);
    }

    public TextRangeSelector(Layer parent, int start, int end, int abc) {
        layer = parent;
        rangeStart = new OpacityAnimatable(parent.a, start);
        rangeEnd = new OpacityAnimatable(parent.a, end);
        added = new OpacityAnimatable(parent.a, abc);
    }

}
