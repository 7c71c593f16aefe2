/*
 * Wraps a MaterialObjectState with five float animatables (clear-coat roughness, reflectance,
 * roughness, clear coat and metalic) and the keyframe animations built from them. setState must
 * run before the other methods, since nearly all of them dereference state or the animations. It
 * binds the state and builds each animatable either from its saved AnimatableState or from a
 * default value. A newly made state is written back so the state object carries it too.
 * setProgress then pushes one progress value into every animation, and the getters read current
 * values or state fields. Material type, render face and transparency mode live only in the shared
 * state object.
 */
package com.airbnb.lottie.persist;

import app.animation.animatable.FloatAnimatable;

import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.Scene3DLayer;

import app.data.Model3DLayer;

public class MaterialObject {

    /**
     * Each animatable stays null until setState. hasAnyAnimation null-checks them before asking
     * isStatic.
     */
    public FloatAnimatable clearCoatRoughness;
    public FloatAnimatable reflectance;
    public FloatAnimatable roughness;
    public FloatAnimatable clearCoat;
    public FloatAnimatable metalic;

    /**
     * Built by setState from the matching animatable. setProgress drives them, and the getCurrent
     * getters read them without a null check.
     */
    public FloatKeyframeAnimation clearcoatRoughnessAnimation;
    public FloatKeyframeAnimation reflectAnimation;
    public FloatKeyframeAnimation roughnessAnimation;
    public FloatKeyframeAnimation clearCoatAnimation;
    public FloatKeyframeAnimation metalicAnimation;

    /**
     * Values stored in state.materialType. Auto means defer to the model's global material in
     * getMaterialType(Model3DLayer).
     */
    public static final int kMaterialType_Auto = 0;
    public static final int kMaterialType_Opaque = 1;
    public static final int kMaterialType_Transparent = 2;

    /**
     * Bit flags for state.textureMode. TwoFace is the OR of both flags, 0x0003.
     */
    public static final short kTextureMode_FrontFace = 0x0001;
    public static final short kTextureMode_BackFace = 0x0002;
    public static final short kTextureMode_TwoFace = kTextureMode_FrontFace | kTextureMode_BackFace;

    /**
     * Shared with setState's caller, so edits made through this object are visible to anyone else
     * holding the same state.
     */
    public MaterialObjectState state;

    public float getCurrentClearCoat() {
        return this.clearCoatAnimation.getCurrentValue();
    }
    public float getCurrentMetalic() {
        return this.metalicAnimation.getCurrentValue();
    }

    /**
     * Resolves Auto by taking the global material's stored type. For example, own type 0 with a
     * different global object of type 2 gives 2. The global object itself, or any non-Auto type,
     * returns its own value. Only one level is followed, because the global's getMaterialType() is
     * a plain state read.
     */
    public int getMaterialType(Model3DLayer model) {
        if (getMaterialType() == kMaterialType_Auto && this != model.getGlobalMaterialObject()) {
            return model.getGlobalMaterialObject().getMaterialType();
        } else {
            return getMaterialType();
        }
    }

    public short getRenderFace() {
        return state.textureMode;
    }

    public int getTransparencyMode() {
        return state.transparencyModel;
    }

    /**
     * True as soon as one existing animatable is not static. Unset animatables count as not
     * animated.
     */
    public boolean hasAnyAnimation() {
        if (roughness != null && !roughness.isStatic()) {
            return true;
        }
        if (reflectance != null && !reflectance.isStatic()) {
            return true;
        }
        if (clearCoatRoughness != null && !clearCoatRoughness.isStatic()) {
            return true;
        }
        if (metalic != null && !metalic.isStatic()) {
            return true;
        }
        if (clearCoat != null && !clearCoat.isStatic()) {
            return true;
        }
        return false;
    }

    /**
     * Writes straight into the shared state and, unlike setRenderFace, reports nothing back.
     */
    public void setMaterialType(short arg) {
        state.materialType = arg;
    }

    /**
     * Forwards the same progress to each animation that exists and skips any that are null.
     */
    public void setProgress(float progress) {
        if (roughnessAnimation != null) {
            roughnessAnimation.setProgress(progress);
        }
        if (reflectAnimation != null) {
            reflectAnimation.setProgress(progress);
        }
        if (clearcoatRoughnessAnimation != null) {
            clearcoatRoughnessAnimation.setProgress(progress);
        }
        if (metalicAnimation != null) {
            metalicAnimation.setProgress(progress);
        }
        if (clearCoatAnimation != null) {
            clearCoatAnimation.setProgress(progress);
        }
    }

    /**
     * Returns true only when the value differed and was written. An equal value leaves state
     * untouched and returns false.
     */
    public boolean setRenderFace(short arg) {
        if (state.textureMode != arg) {
            state.textureMode = arg;

            return true;
        }

        return false;
    }

    /**
     * Replaces the state and rebuilds all five animatables and animations from it, in the same
     * order each time.
     */
    public void setState(Layer layer, MaterialObjectState state) {
        this.state = state;
        // A saved state wins. Otherwise the default 1.0 is used, and its fresh state is stored
        // back so it is persisted with the material.
        if (state.clearCoatRoughnessState != null) {
            clearCoatRoughness = new FloatAnimatable(layer.a,
                    state.clearCoatRoughnessState);
        } else {
            clearCoatRoughness = new FloatAnimatable(
                    layer.a, 1.0f);
            state.clearCoatRoughnessState = clearCoatRoughness.getState();
        }
        // The cast assumes createAnimation yields a FloatKeyframeAnimation; any other type throws
        // ClassCastException here.
        clearcoatRoughnessAnimation = (FloatKeyframeAnimation) clearCoatRoughness.createAnimation();

        if (state.reflectanceState != null) {
            reflectance = new FloatAnimatable(layer.a,
                    state.reflectanceState);
        } else {
            // Reflectance defaults to 0.65 when no state was saved.
            reflectance = new FloatAnimatable(
                    layer.a, 0.65f);
            state.reflectanceState = reflectance.getState();
        }
        reflectAnimation = (FloatKeyframeAnimation) reflectance.createAnimation();


        if (state.roughnessState != null) {
            roughness = new FloatAnimatable(layer.a,
                    state.roughnessState);
        } else {
            float value = 1.0f;
            // Roughness defaults to 1.0, but when Scene3DLayer.isLightingEnabled(layer) holds and the layer is not an
            // image layer the default drops to 0.35.
            if (Scene3DLayer.isLightingEnabled(layer)) {
                if (layer.getLayerType() != Layer.LayerType.Image) {
                    value = 0.35f;
                }

            }
            roughness = new FloatAnimatable(
                    layer.a, value);
            state.roughnessState = roughness.getState();
        }
        roughnessAnimation = (FloatKeyframeAnimation) roughness.createAnimation();


        if (state.clearcoatState != null) {
            clearCoat = new FloatAnimatable(layer.a,
                    state.clearcoatState);
        } else {
            // Clear coat and metalic both default to 0 when no state was saved.
            clearCoat = new FloatAnimatable(
                    layer.a, 0.0f);
            state.clearcoatState = clearCoat.getState();
        }
        clearCoatAnimation = (FloatKeyframeAnimation) clearCoat.createAnimation();


        if (state.metalicState != null) {
            metalic = new FloatAnimatable(layer.a,
                    state.metalicState);
        } else {
            metalic = new FloatAnimatable(
                    layer.a, 0.0f);
            state.metalicState = metalic.getState();
        }
        metalicAnimation = (FloatKeyframeAnimation) metalic.createAnimation();


    }

    /**
     * Same change-detect contract as setRenderFace, applied to state.transparencyModel.
     */
    public boolean setTranparencyMode(int mode) {
        if (state.transparencyModel != mode) {
            state.transparencyModel = mode;
            return true;
        }

        return false;
    }

    public int getMaterialType() {
        return state.materialType;
    }


}
