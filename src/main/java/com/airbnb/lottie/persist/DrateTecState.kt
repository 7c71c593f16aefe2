/*
 * Stores four animatable states, one PointF-valued and three Float-valued, together with an
 * integer tonemap mode, and moves them to and from an ILayerStorage by numeric id. The state
 * objects are excluded from both Java and fastjson serialization, so only their Long ids and the
 * tonemap travel with this container. The load methods turn nonzero ids back into state objects,
 * using either the fast or the JSON path. The save methods write each present state back through
 * the matching path when it is modified or when saving is forced.
 */
package com.airbnb.lottie.persist

import android.graphics.PointF
import com.alibaba.fastjson.annotation.JSONField
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import layout.ae.persist.ILayerStorage
import layout.ae.persist.IPersitContainer

class DrateTecState : Serializable, IPersitContainer {
    @JSONField(serialize = false)
    @Transient
    var whiteBalanceState : AnimatableState<PointF>? = null;
    @JSONField(serialize = false)
    @Transient
    var contrastState : AnimatableState<Float>?  = null;
    @JSONField(serialize = false)
    @Transient
    var vibranceState : AnimatableState<Float>?  = null;
    @JSONField(serialize = false)
    @Transient
    var saturationState : AnimatableState<Float>?  = null;
    /**
     * An id of 0 means no linked state, and both load methods skip that field.
     */
    var whiteBalanceId = 0L;
    var constratId = 0L;
    var vibranceId = 0L;
    var saturationId = 0L;
    /**
     * Holds one of the kTonemap_ constants and defaults to kTonemap_FILMIC.
     */
    var tonemap :Int = kTonemap_FILMIC;

    /**
     * Copies tonemap and clones each non-null state, setting each copied id from the cloned
     * state's own id rather than from this object's id fields, so a state that is null here leaves
     * the copy's id at 0.
     */
    fun clone() : DrateTecState {
        val newState = DrateTecState()
        newState.tonemap = this.tonemap

        // The source label lets this@source inside newState.run name the original state, while
        // plain this there refers to newState.
        this.whiteBalanceState?.run source@{
            newState.run {
                this.whiteBalanceState = this@source.clone()
                this.whiteBalanceId = this.whiteBalanceState!!.id
            }
        }

        this.contrastState?.run source@{
            newState.run {
                this.contrastState = this@source.clone()
                this.constratId = this.contrastState!!.id
            }
        }

        this.vibranceState?.run source@{
            newState.run {
                this.vibranceState = this@source.clone()
                this.vibranceId = this.vibranceState!!.id
            }
        }

        this.saturationState?.run source@{
            newState.run {
                this.saturationState = this@source.clone()
                this.saturationId = this.saturationState!!.id
            }
        }


        return newState
    }

    /**
     * For each nonzero id the result of getFastValue is cast to the field's type; a null result
     * leaves that field null, and fields whose id is 0 keep whatever they held.
     */
    override fun loadChildFast(persist: ILayerStorage) {
        if (whiteBalanceId != 0L) {
            whiteBalanceState = persist.getFastValue(whiteBalanceId) as AnimatableState<PointF>?
        }

        if (constratId != 0L) {
            contrastState = persist.getFastValue(constratId) as AnimatableState<Float>?
        }

        if (vibranceId != 0L) {
            vibranceState = persist.getFastValue(vibranceId) as AnimatableState<Float>?
        }

        if (saturationId != 0L) {
            saturationState = persist.getFastValue(saturationId) as AnimatableState<Float>?
        }
    }

    override fun loadChildJson(persist: ILayerStorage) {
        if (whiteBalanceId != 0L) {
            // The anonymous TypeToken subclass captures the full generic type, so getJsonValue
            // receives AnimatableState<PointF> rather than a raw type.
            val type = object : TypeToken<AnimatableState<PointF>>() {}.type
            whiteBalanceState = persist.getJsonValue(whiteBalanceId,type) as AnimatableState<PointF>?
        }

        if (constratId != 0L) {
            val type = object : TypeToken<AnimatableState<Float>>() {}.type
            contrastState = persist.getJsonValue(constratId,type) as AnimatableState<Float>?
        }

        if (vibranceId != 0L) {
            val type = object : TypeToken<AnimatableState<Float>>() {}.type
            vibranceState = persist.getJsonValue(vibranceId,type) as AnimatableState<Float>?
        }

        if (saturationId != 0L) {
            val type = object : TypeToken<AnimatableState<Float>>() {}.type
            saturationState = persist.getJsonValue(saturationId,type) as AnimatableState<Float>?
        }
    }

    /**
     * A state is written only when it reports isModified or forceSave is true; resetModified runs
     * before putFastState, so the flag is already cleared if the put throws.
     */
    override fun saveChildFast(persist: ILayerStorage, forceSave: Boolean) {
        if (whiteBalanceState != null) {
            if (whiteBalanceState!!.isModified() || forceSave) {
                whiteBalanceState!!.resetModified()
                persist.putFastState(whiteBalanceState!!)
            }
        }

        if (contrastState != null) {
            if (contrastState!!.isModified() || forceSave) {
                contrastState!!.resetModified()
                persist.putFastState(contrastState!!)
            }
        }

        if (vibranceState != null) {
            if (vibranceState!!.isModified() || forceSave) {
                vibranceState!!.resetModified()
                persist.putFastState(vibranceState!!)
            }
        }

        if (saturationState != null) {
            if (saturationState!!.isModified() || forceSave) {
                saturationState!!.resetModified()
                persist.putFastState(saturationState!!)
            }
        }
    }

    /**
     * Follows the same rule as saveChildFast but writes through putJsonState; because both methods
     * clear the modified flags, calling one after the other without forceSave skips the states the
     * first call wrote.
     */
    override fun saveChildJson(persist: ILayerStorage, forceSave: Boolean) {
        if (whiteBalanceState != null) {
            if (whiteBalanceState!!.isModified() || forceSave) {
                whiteBalanceState!!.resetModified()
                persist.putJsonState(whiteBalanceState!!)
            }
        }

        if (contrastState != null) {
            if (contrastState!!.isModified() || forceSave) {
                contrastState!!.resetModified()
                persist.putJsonState(contrastState!!)
            }
        }

        if (vibranceState != null) {
            if (vibranceState!!.isModified() || forceSave) {
                vibranceState!!.resetModified()
                persist.putJsonState(vibranceState!!)
            }
        }

        if (saturationState != null) {
            if (saturationState!!.isModified() || forceSave) {
                saturationState!!.resetModified()
                persist.putJsonState(saturationState!!)
            }
        }
    }
}
