/*
 * Holds the persisted fill settings of a solid layer (a color, a width and height, and an optional
 * gradient with start and end points) on top of the shared layer state. Copying goes through
 * copyToLayer: the base class copies its part first, then copySolidPropertiesTo fills in the solid
 * fields. clone builds an empty instance and runs that same path. equals and hashCode cover the
 * base state plus every solid field.
 */
package com.airbnb.lottie.persist;

import android.graphics.PointF;

import com.airbnb.lottie.model.content.GradientColor;

public class SolidLayerState extends LayerState {
    public int solidColor;

    public float solidWidth;
    public float solidHeight;
    public GradientColor gradientColor;

    public PointF startPt;
    public PointF endPt;

    public SolidLayerState(long id, boolean createChildren) {
        super(id, createChildren);
    }

    /**
     * Gives the target its own GradientColor and PointF objects rather than sharing this
     * instance's, keeps nulls as null, and flags the target modified so it is written on the next
     * save.
     */
    public void copySolidPropertiesTo(SolidLayerState state) {
        state.solidColor = this.solidColor;
        state.solidWidth = this.solidWidth;
        state.solidHeight = this.solidHeight;
        state.gradientColor = this.gradientColor == null ? null : new GradientColor(this.gradientColor);
        state.startPt = this.startPt == null ? null : new PointF(this.startPt.x, this.startPt.y);
        state.endPt = this.endPt == null ? null : new PointF(this.endPt.x, this.endPt.y);
        state.setModified(true);
    }

    @Override
    public void copyToLayer(LayerState layerState) {
        super.copyToLayer(layerState);
        // Throws ClassCastException if the target is any other layer state type.
        SolidLayerState solidLayerState = (SolidLayerState) layerState;
        copySolidPropertiesTo(solidLayerState);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SolidLayerState)) return false;
        if (!super.equals(o)) return false;

        SolidLayerState that = (SolidLayerState) o;

        if (solidColor != that.solidColor) return false;
        if (Float.compare(that.solidWidth, solidWidth) != 0) return false;
        if (Float.compare(that.solidHeight, solidHeight) != 0) return false;
        if (gradientColor != null ? !gradientColor.equals(that.gradientColor) : that.gradientColor != null)
            return false;
        if (startPt != null ? !startPt.equals(that.startPt) : that.startPt != null) return false;
        return endPt != null ? endPt.equals(that.endPt) : that.endPt == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + solidColor;
        // Both +0.0f and -0.0f compare equal to +0.0f here, so either adds 0 to the hash; any
        // other width adds its raw bit pattern.
        result = 31 * result + (solidWidth != +0.0f ? Float.floatToIntBits(solidWidth) : 0);
        result = 31 * result + (solidHeight != +0.0f ? Float.floatToIntBits(solidHeight) : 0);
        result = 31 * result + (gradientColor != null ? gradientColor.hashCode() : 0);
        result = 31 * result + (startPt != null ? startPt.hashCode() : 0);
        result = 31 * result + (endPt != null ? endPt.hashCode() : 0);
        return result;
    }

    public SolidLayerState() {
    }

    @Override
    public LayerState clone() {
        SolidLayerState state = new SolidLayerState();
        copyToLayer(state);
        return state;
    }
}
