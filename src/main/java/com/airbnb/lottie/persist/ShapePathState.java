package com.airbnb.lottie.persist;

import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.CurveShapeData;
import com.airbnb.lottie.model.content.ShapeContent;

/**
 * Content state for a plain shape path. It builds an CurveShapeData from the group's c().
 */
public class ShapePathState extends CommonContentModelState {
    @Override
    public ShapeContent createModelByState(ShapeGroup shapeGroup) {
        return new CurveShapeData(shapeGroup.getLayer(), shapeGroup, this);
    }

    @Override
    public ContentState clone() {
        ShapePathState shapePathState = new ShapePathState();
        copyTo(shapePathState, false);
        return shapePathState;
    }
}
