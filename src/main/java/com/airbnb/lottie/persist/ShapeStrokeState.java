/*
 * Persisted stroke content: builds a ShapeStroke model on the group's layer, and clones by copying
 * its fields into a new instance.
 */
package com.airbnb.lottie.persist;

import com.airbnb.lottie.model.content.ShapeStroke;
import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.ShapeContent;

public class ShapeStrokeState extends BaseStrokeState {
    @Override
    public ShapeContent createModelByState(ShapeGroup shapeGroup) {
        return new ShapeStroke(shapeGroup.getLayer(), shapeGroup, this);
    }

    @Override
    public ContentState clone() {
        ShapeStrokeState shapeStrokeState = new ShapeStrokeState();
        // false marks this as an in-memory copy, not a load from file.
        copyTo(shapeStrokeState, false);
        return shapeStrokeState;
    }
}
