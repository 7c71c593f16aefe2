/*
 * Persisted state of a circle shape: it adds a reversed-direction flag to the common content state
 * and builds a CircleContent model from itself. copyTo, equals and hashCode each extend the parent
 * version with isReversed, and clone relies on copyTo.
 */
package com.airbnb.lottie.persist;

import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.CircleContent;
import com.airbnb.lottie.model.content.ShapeContent;

public class CircleShapeState extends CommonContentModelState {
    public boolean isReversed;

    @Override
    public void copyTo(ContentState state, boolean deepCopy) {
        // The cast requires the target to be a CircleShapeState; any other ContentState throws
        // ClassCastException.
        super.copyTo(state, deepCopy);
        ((CircleShapeState) state).isReversed = isReversed;
    }

    @Override
    public ShapeContent createModelByState(ShapeGroup parentShapeGroup) {
        // The model takes its layer from the parent group and keeps this state as its source.
        return new CircleContent(parentShapeGroup.getLayer(), parentShapeGroup, this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CircleShapeState)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        CircleShapeState that = (CircleShapeState) o;
        return isReversed == that.isReversed;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Adds 1 or 0 for the flag, so two states differing only in isReversed hash differently.
        result = 31 * result + (isReversed ? 1 : 0);
        return result;
    }

    @Override
    public ContentState clone() {
        CircleShapeState shapeState = new CircleShapeState();
        // Calls copyTo with deepCopy set to false, so the new state comes from the same copy path
        // as any other copy.
        copyTo(shapeState, false);
        return shapeState;
    }
}
