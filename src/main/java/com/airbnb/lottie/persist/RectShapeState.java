/*
 * Rectangle form of the common content state. It builds a ShapeRectangle for the group's layer and
 * copies itself through the shared copyTo without deep copy.
 */
package com.airbnb.lottie.persist;

import com.airbnb.lottie.model.content.ShapeRectangle;
import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.ShapeContent;

public class RectShapeState extends CommonContentModelState {
    @Override
    public ShapeContent createModelByState(ShapeGroup shapeGroup) {
        return new ShapeRectangle(shapeGroup.getLayer(), shapeGroup, this);
    }

    @Override
    public ContentState clone() {
        RectShapeState clone = new RectShapeState();
        copyTo(clone, false);
        return clone;
    }
}
