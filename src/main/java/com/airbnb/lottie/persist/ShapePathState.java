package com.airbnb.lottie.persist;

import com.airbnb.lottie.model.content.e0_2;
import com.airbnb.lottie.model.content.f0_2;
import com.airbnb.lottie.model.content.j_2;

/**
 * Content state for a plain shape path. It builds an f0_2 from the group's c().
 */
public class ShapePathState extends CommonContentModelState {
    @Override
    public j_2 createModelByState(e0_2 shapeGroup) {
        return new f0_2(shapeGroup.c(), shapeGroup, this);
    }

    @Override
    public ContentState clone() {
        ShapePathState shapePathState = new ShapePathState();
        copyTo(shapePathState, false);
        return shapePathState;
    }
}
