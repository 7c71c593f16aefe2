package com.airbnb.lottie.persist;

import com.airbnb.lottie.model.content.b0_2;
import com.airbnb.lottie.model.content.e0_2;
import com.airbnb.lottie.model.content.j_2;

public class RectShapeState extends CommonContentModelState {
    @Override
    public j_2 createModelByState(e0_2 shapeGroup) {
        // The returned model is built from shapeGroup.c(), the group itself and this state.
        return new b0_2(shapeGroup.c(), shapeGroup, this);
    }

    @Override
    public ContentState clone() {
        // Shallow copy through copyTo with deepCopy set to false.
        RectShapeState clone = new RectShapeState();
        copyTo(clone, false);
        return clone;
    }
}
