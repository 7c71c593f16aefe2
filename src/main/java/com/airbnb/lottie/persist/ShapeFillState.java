/*
 * Fill form of the common content state. It adds an enabled flag and an Android Path fill type,
 * copies both in copyTo, builds a ShapeFill, and includes both in equals and hashCode.
 */
package com.airbnb.lottie.persist;

import android.graphics.Path;

import com.airbnb.lottie.model.content.ShapeFill;
import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.ShapeContent;

public class ShapeFillState extends CommonContentModelState {
    public boolean    fillEnabled;
    public Path.FillType fillType;
    /**
     * The base fields are copied first. target must be a ShapeFillState, or the cast throws
     * ClassCastException.
     */
    @Override
    public void copyTo(ContentState target, boolean deepCopy) {
        super.copyTo(target, deepCopy);
        ShapeFillState shapeFillState = (ShapeFillState) target;
        shapeFillState.fillEnabled = fillEnabled;
        shapeFillState.fillType = fillType;
    }

    @Override
    public ShapeContent createModelByState(ShapeGroup shapeGroup) {
        return new ShapeFill(shapeGroup.getLayer(), shapeGroup, this);
    }

    @Override
    public ContentState clone() {
        ShapeFillState clone = new ShapeFillState();
        copyTo(clone, false);
        return clone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShapeFillState)) return false;
        // The base-class fields must match before the fill fields are compared.
        if (!super.equals(o)) return false;

        ShapeFillState that = (ShapeFillState) o;

        if (fillEnabled != that.fillEnabled) return false;
        return fillType == that.fillType;
    }

    @Override
    public int hashCode() {
        // Starts from the base hash, so it stays consistent with equals, which also checks
        // super.equals.
        int result = super.hashCode();
        result = 31 * result + (fillEnabled ? 1 : 0);
        result = 31 * result + (fillType != null ? fillType.hashCode() : 0);
        return result;
    }
}
