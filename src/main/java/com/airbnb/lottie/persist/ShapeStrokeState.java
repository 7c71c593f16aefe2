package com.airbnb.lottie.persist;

import com.airbnb.lottie.model.content.ShapeStroke;
import com.airbnb.lottie.model.content.e0_2;
import com.airbnb.lottie.model.content.j_2;

/**
 * Stroke state for shape content. It creates a ShapeStroke bound to the given group.
 */
public class ShapeStrokeState extends BaseStrokeState {
    @Override
    public j_2 createModelByState(e0_2 shapeGroup) {
        return new ShapeStroke(shapeGroup.c(), shapeGroup, this);
    }

    @Override
    public ContentState clone() {
        ShapeStrokeState shapeStrokeState = new ShapeStrokeState();
        copyTo(shapeStrokeState, false);
        return shapeStrokeState;
    }
}
