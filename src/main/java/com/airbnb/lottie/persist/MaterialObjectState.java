/*
 * Serializable record of a material's settings, read and written through MaterialObject. Plain
 * flags and numbers carry the serialization library's @Version tags, which mark the stream version
 * each field joined. Fields absent from older data keep their declared defaults. The five
 * AnimatableState fields are the persisted form of MaterialObject's animatables. isModified,
 * resetModified and clone visit each of these with a null check, since any may be absent.
 */
package com.airbnb.lottie.persist;

import java.io.Serializable;

import app.render.MaterialConstants;

import org.nustaq.serialization.annotations.Version;

public class MaterialObjectState implements Serializable {

    //----------serialization param-----
    public boolean metallic = false;

    public boolean clearCoat = false;

    public float anisotropy = 0f;

    @Version(6)
    public float fmetallic = 0f;

    @Version(6)
    public float fclearcoat = 0f;

    @Version(7)
    public boolean useTwoSideRender = false;

    /**
     * Holds one of MaterialObject's kMaterialType_ values, stored as a short although those
     * constants are ints.
     */
    @Version(8)
    public short materialType = MaterialObject.kMaterialType_Auto;

    /**
     * Texture-mode flag bits, FrontFace (0x0001) by default. MaterialObject's getRenderFace and
     * setRenderFace read and write this field.
     */
    @Version(9)
    public short textureMode = MaterialObject.kTextureMode_FrontFace;

    @Version(10)
    public short sideTextureMode = MaterialObject.kTextureMode_FrontFace;

    @Version(38)
    public boolean useSetTwoSideRender = false;

    @Version(38)
    public boolean useSetRenderFace = false;

    /**
     * Default comes from MaterialConstants' auto mode. MaterialObject.setTranparencyMode compares
     * new values against this field.
     */
    @Version(61)
    public int transparencyModel = MaterialConstants.INSTANCE.getModeAuto();

    //for serialize
    public AnimatableState<Float> roughnessState;
    /**
     * These and the two states below stay null until MaterialObject.setState fills them, either
     * from saved data or from the default values' states.
     */
    public AnimatableState<Float> reflectanceState;
    public AnimatableState<Float> clearCoatRoughnessState;

    @Version(11)
    public AnimatableState<Float> clearcoatState;

    @Version(11)
    public AnimatableState<Float> metalicState;


    /**
     * True when any present animatable state reports a change. Null states count as unchanged, and
     * the plain scalar fields are never checked.
     */
    public boolean isModified() {

        if (roughnessState != null && roughnessState.isModified()) {
            return true;
        }

        if (reflectanceState != null && reflectanceState.isModified()) {
            return true;
        }

        if (clearCoatRoughnessState != null && clearCoatRoughnessState.isModified()) {
            return true;
        }


        if (metalicState != null && metalicState.isModified()) {
            return true;
        }

        if (clearcoatState != null && clearcoatState.isModified()) {
            return true;
        }

        return false;
    }

    /**
     * Clears the modified flag on each present animatable state. The scalar fields carry no flag
     * to clear.
     */
    public void resetModified() {
        if (roughnessState != null) {
            roughnessState.resetModified();
        }

        if (reflectanceState != null) {
            reflectanceState.resetModified();
        }

        if (clearCoatRoughnessState != null) {
            clearCoatRoughnessState.resetModified();
        }

        if (metalicState != null) {
            metalicState.resetModified();
        }

        if (clearcoatState != null) {
            clearcoatState.resetModified();
        }
    }


    /**
     * Copies every scalar field. Each present animatable state gets a fresh AnimatableState filled
     * through copyTo with false, so the copy shares none of those objects. Absent states stay null
     * in the copy.
     */
    @Override
    public MaterialObjectState clone() {
        MaterialObjectState result = new MaterialObjectState();
        result.metallic = metallic;
        result.clearCoat = clearCoat;
        result.fmetallic = fmetallic;
        result.fclearcoat = fclearcoat;
        result.anisotropy = anisotropy;
        result.useTwoSideRender = useTwoSideRender;
        result.materialType = materialType;
        result.textureMode = textureMode;
        result.sideTextureMode = sideTextureMode;
        result.useSetRenderFace = useSetRenderFace;
        result.useSetTwoSideRender = useSetTwoSideRender;
        result.transparencyModel = transparencyModel;
        if (roughnessState != null) {
            result.roughnessState = new AnimatableState<>();
            roughnessState.copyTo(result.roughnessState, false);
        }

        if (reflectanceState != null) {
            result.reflectanceState = new AnimatableState<>();
            reflectanceState.copyTo(result.reflectanceState, false);
        }

        if (clearCoatRoughnessState != null) {
            result.clearCoatRoughnessState = new AnimatableState<>();
            clearCoatRoughnessState.copyTo(result.clearCoatRoughnessState, false);
        }

        if (metalicState != null) {
            result.metalicState = new AnimatableState<>();
            metalicState.copyTo(result.metalicState, false);
        }

        if (clearcoatState != null) {
            result.clearcoatState = new AnimatableState<>();
            clearcoatState.copyTo(result.clearcoatState, false);
        }
        return result;
    }
}
