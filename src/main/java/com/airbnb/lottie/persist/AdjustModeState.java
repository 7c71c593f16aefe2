/*
 * Persistent layer state that adds a control layer count and a flag for hiding sub-layers to the
 * base layer state. Setters mark the state modified only when a value actually changes, and clone
 * and copyToLayer carry both fields across after the base fields.
 */
package com.airbnb.lottie.persist;

import layout.ae.persist.IdGenerator;

import org.nustaq.serialization.annotations.Version;

public class AdjustModeState extends LayerState {
    public int controlLayerCount = 0;
    @Version(4)
    public boolean hideSubLayers;

    public AdjustModeState() {
    }

    @Override
    public void copyToLayer(LayerState dst) {
        super.copyToLayer(dst);
        // dst must be an AdjustModeState, or this cast throws ClassCastException after the base
        // fields have already been copied.
        AdjustModeState dstLayer = (AdjustModeState) dst;
        dstLayer.controlLayerCount = controlLayerCount;
        dstLayer.hideSubLayers = hideSubLayers;
    }

    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AdjustModeState)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        AdjustModeState other = (AdjustModeState) o;

        return controlLayerCount == other.controlLayerCount && hideSubLayers == other.hideSubLayers;
    }

    @Override public int hashCode() {
        int result = super.hashCode();
        // hideSubLayers is not hashed, so states that differ only in that flag share a hash while
        // still comparing unequal.
        result = 31 * result + controlLayerCount;
        return result;
    }


    public void setControlLayerCount(int controlLayerCount) {
        if (this.controlLayerCount != controlLayerCount) {
            this.controlLayerCount = controlLayerCount;
            setModified(true);
        }
    }

    public boolean setHideSubLayers(boolean hideSubLayers) {
        if (this.hideSubLayers != hideSubLayers) {
            this.hideSubLayers = hideSubLayers;
            setModified(true);
            return true;
        }
        return false;
    }

    @Override
    public LayerState clone() {
        LayerState layer = new AdjustModeState();
        copyToLayer(layer);
        return layer;
    }

    /**
     * Takes a fresh id from IdGenerator, unlike the no-argument constructor, which leaves the id
     * to the base class.
     */
    public AdjustModeState(boolean modified) {
        super(IdGenerator.nextId(), modified);
    }
}
