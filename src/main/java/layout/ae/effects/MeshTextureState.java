/*
 * Describes how one mesh is textured, and links that texture to its content through storage ids.
 * drawType picks which group of id and transient fields is in use: one layer state, one animated
 * int color, or an animated gradient with animated start and end points. The load methods turn the
 * stored ids into objects through ILayerStorage, in fast or JSON form, and set drawType to -1 if
 * the main child is missing. onPrepareSave records the layer's type, which loadChildJson later
 * needs. The save methods write only the children that are modified, or all of them when forced.
 * clone makes a deep copy of the active children.
 */
package layout.ae.effects;

import android.graphics.PointF;
import android.text.TextUtils;

import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.LayerStateClasses;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.KeyframeState;
import com.airbnb.lottie.persist.LayerState;
import com.airbnb.lottie.persist.MaterialObjectState;
import com.airbnb.lottie.persist.TextureTransform;
import com.alibaba.fastjson.annotation.JSONField;

import animation.keyframe.RenderFlagsZero;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.function.UnaryOperator;

import layout.ae.persist.BaseState;
import layout.ae.persist.ILayerStorage;
import layout.ae.persist.IPersitContainer;

import org.nustaq.serialization.annotations.Version;

import app.util2.AppLogger;
import app.util2.Md5Utils;

// drawType: 1 = layer texture, 2 = color, 3 = gradient color
public class MeshTextureState extends BaseState implements IPersitContainer {
    /**
     * Copied by copyTo only when its copyColor argument is true, together with drawNo.
     */
    public int meshId;
    public String showName;
    public int drawNo;
    /**
     * isFreeMap is true only for 0 or 1, so with this default of 3 isFreeMap returns false and
     * isAutoScaleMap returns true.
     */
    public int resizeType = 3; // default value
    public int drawType;
    /**
     * These five ids all start at -1; the load methods read only the ids that belong to the
     * current drawType. clone fills them from the cloned children's getId.
     */
    public long layerStateId = -1;
    public long colorStateId = -1;
    public long gradientColorId = -1;
    public long gradientStartId = -1;
    public long gradientEndId = -1;

    @Version(3)
    public float minAngle;

    @Version(3)
    public float maxAngle;

    @Version(4)
    public boolean hasTransparentForImageLayer = false;

    @Version(5)
    public boolean isDoubleSideTexture = false;


    //初始值为1.0
    @Version(6)
    public float textureScaleFactor = 1.0f;

    @Version(7)
    public boolean useTwoSidePassRender = false;

    /**
     * The load methods fill it with a new MD5 of a UUID when it is empty, and resetCacheTimeKey
     * replaces it on demand.
     */
    @Version(8)
    public String cacheTimeKey;

    @Version(9)
    public short textureMode;


    @Version(25)
    public long angleUpdateStamp;


    @Version(12)
    public float textureOffsetX;

    @Version(12)
    public float textureOffsetY;

    @Version(12)
    public int textureMapMode;

    @Version(12)
    public boolean removeTransparentForRepeatOrMirror = true;

    /**
     * Set by onPrepareSave from the layer state and read by loadChildJson to pick the concrete
     * LayerState class, so a JSON layer texture cannot be reloaded without it.
     */
    @Version(14)
    public Layer.LayerType layerType;

    /**
     * Kept out of JSON by the annotation and out of Java/FST streams by transient; these children
     * are stored on their own under the id fields and reattached by the load methods.
     */
    @JSONField(serialize = false)
    public transient LayerState layerState;

    @JSONField(serialize = false)
    public transient AnimatableState<Integer> colorState;

    @JSONField(serialize = false)
    public transient AnimatableState<GradientColor> gradientColorState;

    @JSONField(serialize = false)
    public transient AnimatableState<PointF> gradientStartState;

    @JSONField(serialize = false)
    public transient AnimatableState<PointF> gradientEndState;

    @Version(27)
    public TextureTransform textureTransform;

    @Version(26)
    public PointF leftBottom;
    @Version(26)
    public PointF rightTop;

    @Version(27)
    public float textureClipRight = 1.0f;
    @Version(27)
    public float textureClipBottom = 1.0f;

    /**
     * Starts with every sampler flag set.
     */
    @Version(28)
    public int textureSampler = RenderFlagsZero.FLAG_ALL;

    @Version(46)
    public boolean isTextureBefore30;

    // the argument only selects this constructor; its value is not used
    public MeshTextureState(boolean fromLegacy) {
        // Marks the texture as not from before 3.0, while the no-arg constructor marks it as from
        // before 3.0.
        this.isTextureBefore30 = false;
    }

    public MeshTextureState() {
        // clone uses this constructor, but copyTo then overwrites the flag, so a clone keeps the
        // source's value.
        this.isTextureBefore30 = true;
    }

    /**
     * Copies rendering settings into dst, but not showName, the angles, angleUpdateStamp,
     * cacheTimeKey, the ids or the transient children; clone copies those it needs. The copyColor
     * argument only decides whether meshId and drawNo are copied.
     */
    public void copyTo(MeshTextureState dst, boolean copyColor) {
        if (copyColor) {
            dst.meshId = this.meshId;
            dst.drawNo = this.drawNo;
        }
        dst.resizeType = this.resizeType;
        dst.drawType = this.drawType;
        dst.hasTransparentForImageLayer = this.hasTransparentForImageLayer;
        dst.isDoubleSideTexture = this.isDoubleSideTexture;
        dst.textureScaleFactor = this.textureScaleFactor;
        dst.useTwoSidePassRender = this.useTwoSidePassRender;
        dst.textureMode = this.textureMode;
        dst.textureOffsetX = this.textureOffsetX;
        dst.textureOffsetY = this.textureOffsetY;
        dst.textureMapMode = this.textureMapMode;
        dst.removeTransparentForRepeatOrMirror = this.removeTransparentForRepeatOrMirror;
        dst.layerType = this.layerType;
        dst.textureSampler = this.textureSampler;
        dst.textureClipRight = this.textureClipRight;
        dst.textureClipBottom = this.textureClipBottom;
        dst.isTextureBefore30 = this.isTextureBefore30;

        // The transform, the corner points and the material state are each deep-copied, but only
        // when present; if the source's value is null, dst keeps the value it already had.
        if (this.textureTransform!=null){
            dst.textureTransform = this.textureTransform.clone();
        }

        if(this.leftBottom!=null){
            dst.leftBottom = new PointF(leftBottom.x,leftBottom.y);
        }
        if(this.rightTop!=null){
            dst.rightTop = new PointF(rightTop.x,rightTop.y);
        }

        if(materialObjectState!=null){
            dst.materialObjectState = materialObjectState.clone();
        }
    }

    /**
     * Makes a new state from src through copyTo and then passes each value through operator: the
     * default value and the start and end value of every keyframe. Null values are skipped.
     * Callers pass a copying operator so the new state holds values made by that operator.
     */
    public static <T> AnimatableState<T> copyStateWithOperator(AnimatableState<T> src, UnaryOperator<T> operator) {
        AnimatableState<T> dst = new AnimatableState<>();
        src.copyTo(dst, false);

        // The operator runs on dst's values after copyTo, so src's default and keyframe values are
        // read but never replaced.
        T defval = dst.defaultValue;
        if (defval != null) {
            dst.defaultValue = operator.apply(defval);
        }

        for (KeyframeState<T> kf : dst.keyframeStates) {
            T value = kf.startValue;
            if (value != null) {
                kf.startValue = operator.apply(value);
            }
            value = kf.endValue;
            if (value != null) {
                kf.endValue = operator.apply(value);
            }
        }
        return dst;
    }

    @Override
    public MeshTextureState clone() {
        MeshTextureState state = new MeshTextureState();
        super.copyTo(state, false);
        copyTo(state, true);
        state.showName = this.showName;
        state.minAngle = this.minAngle;
        state.maxAngle = this.maxAngle;
        state.angleUpdateStamp = this.angleUpdateStamp;

        // Layer textures and color textures return early once they are copied. A gradient falls
        // through so that all three of its parts can be copied, each one only if present.
        if (drawType == 1) {
            if (layerState != null) {
                state.layerState = layerState.clone();
                state.layerStateId = state.layerState.getId();
                return state;
            }
        }
        if (drawType == 2) {
            if (colorState != null) {
                // Integer values are immutable, so the identity operator is enough for color;
                // gradient colors are copied by GradientColor's constructor, and points by
                // clonePointF.
                state.colorState = copyStateWithOperator(colorState,UnaryOperator.identity());
                state.colorStateId = state.colorState.getId();
                return state;
            }
        }
        if (drawType == 3) {
            if (gradientColorState != null) {
                state.gradientColorState = copyStateWithOperator(gradientColorState,GradientColor::new);
                state.gradientColorId = state.gradientColorState.getId();
            }

            if (gradientStartState != null) {
                state.gradientStartState = copyStateWithOperator(gradientStartState,(pt)->clonePointF(pt));
                state.gradientStartId = state.gradientStartState.getId();
            }
            if (gradientEndState != null) {
                state.gradientEndState = copyStateWithOperator(gradientEndState,(pt)->clonePointF(pt));
                state.gradientEndId = state.gradientEndState.getId();
            }
        }
        return state;
    }

    //for lambda function
    public static PointF clonePointF(PointF pt) {
        return new PointF(pt.x, pt.y);
    }

    // resize types 0 and 1 map the texture freely
    public boolean isFreeMap() {
        // Example: resizeType 1 returns true; 2, 3 or any other value returns false.
        return resizeType == 0 || resizeType == 1;
    }

    public boolean isAutoScaleMap(){
        return !isFreeMap();
    }

    /**
     * Log tag for the load-failure messages below.
     */
    static final String TAG = "MeshTextureState";

    @Override
    public void loadChildFast(ILayerStorage storage) {
        if (TextUtils.isEmpty(cacheTimeKey)) {
            cacheTimeKey = Md5Utils.generateUuidMd5();
        }
        // The begin and end load calls bracket the layer and its own children; finally makes sure
        // the end call runs even if a nested load throws.
        if (drawType == 1) {
            storage.onBeginLoadLayer(layerStateId);
            try {
                layerState = storage.getFastValue(layerStateId);
                if (layerState != null) {
                    layerState.loadChildFast(storage);
                } else {
                    AppLogger.error(TAG, "failed to load layerstate id:%d", layerStateId);
                    drawType = -1;
                }
            } finally {
                storage.onEndLoadLayer(layerStateId);
            }
        } else if (drawType == 2) {
            colorState = storage.getFastValue(colorStateId);
            if (colorState == null) {
                AppLogger.error(TAG, "failed to load colorstate for mesh,id:%d", colorStateId);
                drawType = -1;
            }
        } else if (drawType == 3) {
            gradientColorState = storage.getFastValue(gradientColorId);
            if (gradientColorState != null) {
                // A missing start or end point is only logged, and drawType stays 3, so these
                // fields may be null later; the prepare and save methods check for null before
                // use.
                gradientStartState = storage.getFastValue(gradientStartId);
                if (gradientStartState == null) {
                    AppLogger.error(TAG, "failed to load startpt for mesh,id:%d", gradientStartId);
                }
                gradientEndState = storage.getFastValue(gradientEndId);
                if (gradientEndState == null) {
                    AppLogger.error(TAG, "failed to load endpt for mesh,id:%d", gradientEndId);
                }
            } else {
                AppLogger.error(TAG, "failed to load gradientColorState for mesh,id:%d", gradientColorId);
                drawType = -1;
            }
        }
    }

    @Override
    public void loadChildJson(ILayerStorage storage) {
        if (TextUtils.isEmpty(cacheTimeKey)) {
            cacheTimeKey = Md5Utils.generateUuidMd5();
        }
        if (drawType == 1) {
            Class stateType = (Class) LayerStateClasses.INSTANCE.getStateClass(layerType);
            // An unknown layer type gives up before onBeginLoadLayer is called, so no begin and
            // end pair is opened for it.
            if (stateType == null) {
                AppLogger.error(TAG, "failed to load layerstate for texture,layertype:%d", layerType);
                drawType = -1;
                return;
            }
            storage.onBeginLoadLayer(layerStateId);
            try {
                layerState = (LayerState) storage.getJsonValue(layerStateId, stateType);
                if (layerState != null) {
                    layerState.loadChildJson(storage);
                } else {
                    AppLogger.error(TAG, "failed to load layerstate id:%d", layerStateId);
                    drawType = -1;
                }
            } finally {
                storage.onEndLoadLayer(layerStateId);
            }
        } else if (drawType == 2) {
            colorState = storage.getJsonValue(colorStateId, AnimatableState.intAnimateStateType);
            if (colorState == null) {
                AppLogger.error(TAG, "failed to load colorstate for mesh,id:%d", colorStateId);
                drawType = -1;
            }
        } else if (drawType == 3) {
            gradientColorState = storage.getJsonValue(gradientColorId, AnimatableState.gradientColorAnimateStateType);
            if (gradientColorState != null) {
                Type pointFAnimateStateType = AnimatableState.pointFAnimateStateType;
                gradientStartState = storage.getJsonValue(gradientStartId, pointFAnimateStateType);
                if (gradientStartState == null) {
                    AppLogger.error(TAG, "failed to load startpt for mesh,id:%d", gradientStartId);
                }
                gradientEndState = storage.getJsonValue(gradientEndId, pointFAnimateStateType);
                if (gradientEndState == null) {
                    AppLogger.error(TAG, "failed to load endpt for mesh,id:%d", gradientEndId);
                }
            } else {
                AppLogger.error(TAG, "failed to load gradientColorState for mesh,id:%d", gradientColorId);
                drawType = -1;
            }
        }
    }

    @Override
    public void onPrepareSave() {
        super.onPrepareSave();
        if (layerState != null) {
            this.layerType = layerState.layerType;
        }
        if (drawType == 1) {
            if (layerState != null) {
                layerState.onPrepareSave();
            }
        } else if (drawType == 2) {
            if (colorState != null) {
                colorState.onPrepareSave();
            }
        } else if (drawType == 3) {
            if (gradientColorState != null) {
                gradientColorState.onPrepareSave();
            }
            if (gradientStartState != null) {
                gradientStartState.onPrepareSave();
            }
            if (gradientEndState != null) {
                gradientEndState.onPrepareSave();
            }
        }
    }

    /**
     * Calling setModified(true) makes sure the new key is written on the next save.
     */
    public void resetCacheTimeKey() {
        this.cacheTimeKey = Md5Utils.generateUuidMd5();
        this.setModified(true);
    }

    @Override
    public void saveChildFast(ILayerStorage storage, boolean forceMode) {
        if (drawType == 1) {
            if (layerState != null) {
                storage.onBeginSaveLayer(layerStateId);
                try {
                    if (layerState.isModified() || forceMode) {
                        layerState.resetModified();
                        storage.putFastState(layerState);
                    }
                    // Runs even when the layer itself was not written, because the layer's own
                    // children may still be modified.
                    layerState.saveChildFast(storage, forceMode);
                } finally {
                    storage.onEndSaveLayer(layerStateId);
                }
            }
        } else if (drawType == 2) {
            if (colorState != null && (colorState.isModified() || forceMode)) {
                colorState.resetModified();
                storage.putFastState(colorState);
            }
        } else if (drawType == 3) {
            if (gradientColorState != null && (gradientColorState.isModified() || forceMode)) {
                gradientColorState.resetModified();
                storage.putFastState(gradientColorState);
            }
            if (gradientStartState != null && (gradientStartState.isModified() || forceMode)) {
                gradientStartState.resetModified();
                storage.putFastState(gradientStartState);
            }
            if (gradientEndState != null && (gradientEndState.isModified() || forceMode)) {
                gradientEndState.resetModified();
                storage.putFastState(gradientEndState);
            }
        }
    }

    @Override
    public void saveChildJson(ILayerStorage storage, boolean forceMode) {
        // The id is read once so that the begin and end save calls both use the same value.
        long stateId = layerStateId;
        if (drawType == 1) {
            if (layerState != null) {
                storage.onBeginSaveLayer(stateId);
                try {
                    if (layerState.isModified() || forceMode) {
                        layerState.resetModified();
                        storage.putJsonState(layerState);
                    }
                    layerState.saveChildJson(storage, forceMode);
                } finally {
                    storage.onEndSaveLayer(stateId);
                }
            }
        } else if (drawType == 2) {
            if (colorState != null && (colorState.isModified() || forceMode)) {
                colorState.resetModified();
                storage.putJsonState(colorState);
            }
        } else if (drawType == 3) {
            if (gradientColorState != null && (gradientColorState.isModified() || forceMode)) {
                gradientColorState.resetModified();
                storage.putJsonState(gradientColorState);
            }
            if (gradientStartState != null && (gradientStartState.isModified() || forceMode)) {
                gradientStartState.resetModified();
                storage.putJsonState(gradientStartState);
            }
            if (gradientEndState != null && (gradientEndState.isModified() || forceMode)) {
                gradientEndState.resetModified();
                storage.putJsonState(gradientEndState);
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        if (!super.equals(other)) return false;
        MeshTextureState state = (MeshTextureState) other;
        return meshId == state.meshId && drawNo == state.drawNo && resizeType == state.resizeType && drawType == state.drawType && layerStateId == state.layerStateId && colorStateId == state.colorStateId && gradientColorId == state.gradientColorId && gradientStartId == state.gradientStartId && gradientEndId == state.gradientEndId && Float.compare(state.minAngle, minAngle) == 0 && Float.compare(state.maxAngle, maxAngle) == 0 && hasTransparentForImageLayer == state.hasTransparentForImageLayer && isDoubleSideTexture == state.isDoubleSideTexture && Float.compare(state.textureScaleFactor, textureScaleFactor) == 0 && useTwoSidePassRender == state.useTwoSidePassRender && textureMode == state.textureMode && Float.compare(state.textureOffsetX, textureOffsetX) == 0 && Float.compare(state.textureOffsetY, textureOffsetY) == 0 && textureMapMode == state.textureMapMode && removeTransparentForRepeatOrMirror == state.removeTransparentForRepeatOrMirror && angleUpdateStamp == state.angleUpdateStamp && Float.compare(state.textureClipRight, textureClipRight) == 0 && Float.compare(state.textureClipBottom, textureClipBottom) == 0 && textureSampler == state.textureSampler && isTextureBefore30 == state.isTextureBefore30 && Objects.equals(showName, state.showName) && Objects.equals(cacheTimeKey, state.cacheTimeKey) && Objects.equals(layerState, state.layerState) && Objects.equals(colorState, state.colorState) && Objects.equals(gradientColorState, state.gradientColorState) && Objects.equals(gradientStartState, state.gradientStartState) && Objects.equals(gradientEndState, state.gradientEndState) && layerType == state.layerType && Objects.equals(leftBottom, state.leftBottom) && Objects.equals(rightTop, state.rightTop) && Objects.equals(textureTransform, state.textureTransform) && Objects.equals(materialObjectState,state.materialObjectState);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), meshId, drawNo, resizeType, showName, drawType, layerStateId, colorStateId, gradientColorId, gradientStartId, gradientEndId, minAngle, maxAngle, hasTransparentForImageLayer, isDoubleSideTexture, textureScaleFactor, useTwoSidePassRender, cacheTimeKey, textureMode, textureOffsetX, textureOffsetY, textureMapMode, removeTransparentForRepeatOrMirror, layerState, colorState, gradientColorState, gradientStartState, gradientEndState, layerType, angleUpdateStamp, leftBottom, rightTop, textureClipRight, textureClipBottom, textureTransform, textureSampler, isTextureBefore30,materialObjectState);
    }

    /**
     * Deep-copied by copyTo, and counted by isModified and setModified below.
     */
    @Version(60)
    public MaterialObjectState materialObjectState;

    @Override
    public void setModified(boolean modified) {
        super.setModified(modified);

        if (materialObjectState != null) {
            materialObjectState.resetModified();
        }
    }

    @Override
    public boolean isModified() {
        boolean isMaterialModified = false;
        if (materialObjectState != null) {
            isMaterialModified = materialObjectState.isModified();
        }

        if (isMaterialModified) {
            return true;
        }
        return super.isModified();
    }
}
