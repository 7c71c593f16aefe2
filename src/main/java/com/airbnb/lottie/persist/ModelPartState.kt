/*
 * Holds the editable settings of one part of a model: four edge angles, an x-axis rotation, a
 * center offset, material states, and for each of two sides (bk and fg) how it is drawn, its
 * texture mapping and an optional linked layer. Most setters ignore an equal value and otherwise
 * call setModified(true), so the base class's modified flag records unsaved changes. A linked
 * layer is held as a transient Layer and LayerState, and only its id and layer type are
 * serialized; the state setters keep id and type in step. The load and save methods walk into each
 * linked layer state only for a side whose draw type is 1, wrapping that work in begin and end
 * calls on the storage.
 */
package com.airbnb.lottie.persist

import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.LayerStateClasses
import com.alibaba.fastjson.annotation.JSONField
import layout.ae.persist.ILayerStorage
import org.nustaq.serialization.annotations.Version
import app.util2.AppLogger

class ModelPartState : BaseAnimatablesState() {
    var name = ""
    /**
     * Each angle, rotation and scale setter returns early on an equal value, so reassigning the
     * current value does not mark the part modified.
     */
    var topAngle = 45F
        set(value) {
            if (field == value) return
            field = value
            setModified(true)
        }
    var bottomAngle = -45F
        set(value) {
            if (field == value) return
            field = value
            setModified(true)
        }
    var rightAngle = 45F
        set(value) {
            if (field == value) return
            field = value
            setModified(true)
        }
    var leftAngle = -45F
        set(value) {
            if (field == value) return
            field = value
            setModified(true)
        }
    var xAixRotateAngle = 0F
        set(value) {
            if (field == value) return
            field = value
            setModified(true)
        }
    var centerTranslate = Point3D()
        set(value) {
            // Compared with !=, so Point3D's equals decides whether a new point counts as a
            // change.
            if (field != value) {
                field = value
                setModified(true)
            }
        }
    /**
     * Has no custom setter, so replacing it does not mark this part modified; its own modified
     * flag is folded into isModified and cleared by resetModified instead.
     */
    var materialObjectState: MaterialObjectState? = null

    @Version(70)
    var materialOverrideState: PureMaterialOverrideState? = null
        set(value) {
            // A value whose isDefault() is true is stored as null, so a default override is kept
            // as no override; any other value is stored as its clone() rather than as the passed
            // object.
            val overwrite = value?.takeIf { !value.isDefault() }?.clone()
            if (field != overwrite) {
                field = overwrite
                setModified(true)
            }
        }

    // Draw type 1 means the side is drawn from a layer
    var bkDrawType: Int = 0
    var fgDrawType: Int = 0
    /**
     * The layer types are persisted so that loadChildJson can pick the LayerState class to decode
     * a linked layer into.
     */
    var fgLayerType: Layer.LayerType? = null
    var bkLayerType: Layer.LayerType? = null
    @Transient
    @JSONField(serialize = false)
    var bkLayer: Layer? = null
        set(value) {
            if (field != value) {
                field = value
                // Setting a layer pulls its state through bkLayerState's setter, which updates id
                // and type and marks the part modified; a null layer leaves state, id and type as
                // they were.
                value?.apply { bkLayerState = getLayerState() }
            }
        }
    var bkLayerId: Long? = null
    @Transient
    @JSONField(serialize = false)
    var bkLayerState: LayerState? = null
        set(value) {
            // Keeps bkLayerId and bkLayerType in step with the state: a state with id 7 sets
            // bkLayerId to 7, and null clears both.
            if (field != value) {
                field = value
                if (value != null) {
                    bkLayerId = value.id
                    bkLayerType = value.layerType
                } else {
                    bkLayerId = null
                    bkLayerType = null
                }
                setModified(true)
            }
        }
    @Transient
    @JSONField(serialize = false)
    var fgLayer: Layer? = null
        set(value) {
            if (field != value) {
                field = value
                // Same as bkLayer: the fg state, id and type follow the assigned layer, and null
                // changes nothing.
                value?.apply { fgLayerState = getLayerState() }
            }
        }
    var fgLayerId: Long? = null
    @Transient
    @JSONField(serialize = false)
    var fgLayerState: LayerState? = null
        set(value) {
            if (field != value) {
                field = value
                if (value != null) {
                    fgLayerId = value.id
                    fgLayerType = value.layerType
                } else {
                    fgLayerId = null
                    fgLayerType = null
                }
                setModified(true)
            }
        }

    var bkTextureTransform: TextureTransform? = null
        get() {
            // Created on first read, so the getter never returns null despite the nullable type;
            // assigning a transform does not mark the part modified.
            if (field == null) {
                field = TextureTransform()
            }
            return field
        }

    var fgTextureTransform: TextureTransform? = null
        get() {
            if (field == null) {
                field = TextureTransform()
            }
            return field
        }

    var bkTextureScaleFactor: Float = 1.0f
        set(value) {
            if (field == value) return
            field = value
            setModified(true)
        }

    var fgTextureScaleFactor: Float = 1.0f
        set(value) {
            if (field == value) return
            field = value
            setModified(true)
        }

    var bkResizeType: Int = 3
        set(value) {
            if (field != value) {
                field = value
                setModified(true)
            }
        }

    var fgResizeType: Int = 3
        set(value) {
            if (field != value) {
                field = value
                setModified(true)
            }
        }

    // 0 plane X, 1 plane Y, 2 plane Z, 3 spherical, 4 cylindrical, 5 triplanar
    var uvMethod = 2
        set(value) {
            if (field != value) {
                field = value
                setModified(true)
            }
        }

    var textureWidth = 800
        set(value) {
            if (field != value) {
                field = value
                setModified(true)
            }
        }

    var textureHeight = 800
        set(value) {
            if (field != value) {
                field = value
                setModified(true)
            }
        }

    var tbRotation: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            setModified(true)
        }

    fun clone(): ModelPartState {
        // Builds a separate copy: copyTo(state, false) copies the base-class part, nested objects
        // are cloned, and plain values go through the clone's setters.
        val state = ModelPartState()
        copyTo(state, false)
        state.name = name
        state.topAngle = topAngle
        state.bottomAngle = bottomAngle
        state.rightAngle = rightAngle
        state.leftAngle = leftAngle
        state.xAixRotateAngle = xAixRotateAngle
        state.centerTranslate = centerTranslate.clone()
        state.materialObjectState = materialObjectState?.clone()
        state.materialOverrideState = materialOverrideState?.clone()
        state.bkDrawType = bkDrawType
        state.fgDrawType = fgDrawType
        state.fgLayerType = fgLayerType
        state.bkLayerType = bkLayerType
        state.uvMethod = uvMethod
        state.textureWidth = textureWidth
        state.textureHeight = textureHeight
        // The linked layer is cloned only for a side whose draw type is 1; assigning it sets the
        // clone's layer state, id and type from the cloned layer, replacing the type copied above.
        // Ids are never copied directly, so for any other draw type, or a missing layer, the
        // clone's id stays null.
        if (bkDrawType == 1) {
            if (bkLayer != null) {
                state.bkLayer = bkLayer!!.clone()
            } else {
                AppLogger.error("BaseAnimatablesState", "layer is null for clone bk")
            }
        }
        if (fgDrawType == 1) {
            if (fgLayer != null) {
                state.fgLayer = fgLayer!!.clone()
            } else {
                AppLogger.error("BaseAnimatablesState", "layer is null for clone fg")
            }
        }
        // The getters create a transform when absent, so the clone always receives a transform of
        // its own.
        state.bkTextureTransform = bkTextureTransform?.clone()
        state.fgTextureTransform = fgTextureTransform?.clone()
        state.bkTextureScaleFactor = bkTextureScaleFactor
        state.fgTextureScaleFactor = fgTextureScaleFactor
        state.bkResizeType = bkResizeType
        state.fgResizeType = fgResizeType
        state.tbRotation = tbRotation
        // Needed because setters skip equal values: a clone whose values all match the defaults
        // would otherwise not count as modified and could be left out of a save that is not
        // forced.
        state.setModified(true)
        return state
    }

    fun isCylindrical(): Boolean {
        return uvMethod == 4
    }

    override fun isModified(): Boolean {
        // A change inside materialObjectState counts as a change to the part even when none of
        // this object's setters ran.
        return super.isModified() || materialObjectState?.isModified() ?: false
    }

    fun isPlaneX(): Boolean {
        return uvMethod == 0
    }

    fun isPlaneY(): Boolean {
        return uvMethod == 1
    }

    fun isPlaneZ(): Boolean {
        return uvMethod == 2
    }

    fun isSpherical(): Boolean {
        return uvMethod == 3
    }

    fun isTriplanar(): Boolean {
        return uvMethod == 5
    }

    override fun loadChildFast(persist: ILayerStorage) {
        super.loadChildFast(persist)
        // Only a side drawn from a layer has a linked state to load; a missing id is logged and
        // the side is skipped.
        if (bkDrawType == 1) {
            if (bkLayerId != null) {
                // onEndLoadLayer sits in finally so that each begin call is matched by an end call
                // even if reading or the nested load throws.
                persist.onBeginLoadLayer(bkLayerId!!)
                try {
                    // Assigning through the setter re-syncs id and type from the loaded state and
                    // marks the part modified; the loaded state then loads its own children.
                    bkLayerState = persist.getFastValue(bkLayerId!!)
                    if (bkLayerState != null) {
                        bkLayerState!!.loadChildFast(persist)
                    } else {
                        AppLogger.error("BaseAnimatablesState", "failed to load layer state for bk id:$bkLayerId")
                    }
                } finally {
                    persist.onEndLoadLayer(bkLayerId!!)
                }
            } else {
                AppLogger.error("BaseAnimatablesState", "bklayer id is null")
            }
        }
        if (fgDrawType == 1) {
            if (fgLayerId != null) {
                persist.onBeginLoadLayer(fgLayerId!!)
                try {
                    fgLayerState = persist.getFastValue(fgLayerId!!)
                    if (fgLayerState != null) {
                        fgLayerState!!.loadChildFast(persist)
                    } else {
                        AppLogger.error("BaseAnimatablesState", "failed to load layer state for fg id:$fgLayerId")
                    }
                } finally {
                    persist.onEndLoadLayer(fgLayerId!!)
                }
            } else {
                AppLogger.error("BaseAnimatablesState", "fglayer id is null")
            }
        }
    }

    override fun loadChildJson(persist: ILayerStorage) {
        super.loadChildJson(persist)
        if (bkDrawType == 1) {
            if (bkLayerId != null) {
                persist.onBeginLoadLayer(bkLayerId!!)
                try {
                    // Decoding JSON needs a concrete class, looked up from the stored layer type;
                    // bkLayerType must be non-null whenever the draw type is 1 and an id is set,
                    // or !! throws before the read.
                    val cls = LayerStateClasses.getStateClass(bkLayerType!!) as Class<LayerState>
                    bkLayerState = persist.getJsonValue(bkLayerId!!, cls)
                    if (bkLayerState != null) {
                        bkLayerState!!.loadChildJson(persist)
                    } else {
                        AppLogger.error("BaseAnimatablesState", "failed to load layer state for bk id:$bkLayerId")
                    }
                } finally {
                    persist.onEndLoadLayer(bkLayerId!!)
                }
            } else {
                AppLogger.error("BaseAnimatablesState", "bklayer id is null")
            }
        }
        if (fgDrawType == 1) {
            if (fgLayerId != null) {
                persist.onBeginLoadLayer(fgLayerId!!)
                try {
                    // Same lookup for the fg side, which needs fgLayerType set under the same
                    // conditions.
                    val cls = LayerStateClasses.getStateClass(fgLayerType!!) as Class<LayerState>
                    fgLayerState = persist.getJsonValue(fgLayerId!!, cls)
                    if (fgLayerState != null) {
                        fgLayerState!!.loadChildJson(persist)
                    } else {
                        AppLogger.error("BaseAnimatablesState", "failed to load layer state for fg id:$fgLayerId")
                    }
                } finally {
                    persist.onEndLoadLayer(fgLayerId!!)
                }
            } else {
                AppLogger.error("BaseAnimatablesState", "fglayer id is null")
            }
        }
    }

    override fun onPrepareSave() {
        super.onPrepareSave()
        // The pre-save step is passed to both linked states whatever the draw types are.
        bkLayerState?.onPrepareSave()
        fgLayerState?.onPrepareSave()
    }

    override fun resetModified() {
        super.resetModified()
        // Clears the material object's flag too, matching isModified; the linked layer states keep
        // their own flags.
        materialObjectState?.resetModified()
    }

    override fun saveChildFast(persist: ILayerStorage, forceSave: Boolean) {
        super.saveChildFast(persist, forceSave)
        // The part writes itself only when changed or forced, then continues into the linked
        // layers either way, since a linked state can be modified while this part is not.
        if (isModified() || forceSave) {
            persist.putFastState(this)
        }
        // For each side with draw type 1 and an id, the linked state is written between begin and
        // end save calls when it is modified or forceSave is set, and its children are always
        // visited so their own checks apply; a null id is skipped without logging.
        if (bkDrawType == 1) {
            if (bkLayerId != null) {
                persist.onBeginSaveLayer(bkLayerId!!)
                try {
                    if (bkLayerState != null) {
                        if (bkLayerState!!.isModified() || forceSave) {
                            persist.putFastState(bkLayerState!!)
                        }
                        bkLayerState?.saveChildFast(persist, forceSave)
                    }
                } finally {
                    persist.onEndSaveLayer(bkLayerId!!)
                }
            }
        }
        if (fgDrawType == 1) {
            if (fgLayerId != null) {
                persist.onBeginSaveLayer(fgLayerId!!)
                try {
                    if (fgLayerState != null) {
                        if (fgLayerState!!.isModified() || forceSave) {
                            persist.putFastState(fgLayerState!!)
                        }
                        fgLayerState?.saveChildFast(persist, forceSave)
                    }
                } finally {
                    persist.onEndSaveLayer(fgLayerId!!)
                }
            }
        }
    }

    override fun saveChildJson(persist: ILayerStorage, forceSave: Boolean) {
        super.saveChildJson(persist, forceSave)
        // Same order and rules as saveChildFast, writing JSON instead.
        if (isModified() || forceSave) {
            persist.putJsonState(this)
        }
        if (bkDrawType == 1) {
            if (bkLayerId != null) {
                persist.onBeginSaveLayer(bkLayerId!!)
                try {
                    if (bkLayerState != null) {
                        if (bkLayerState!!.isModified() || forceSave) {
                            persist.putJsonState(bkLayerState!!)
                        }
                        bkLayerState?.saveChildJson(persist, forceSave)
                    }
                } finally {
                    persist.onEndSaveLayer(bkLayerId!!)
                }
            }
        }
        if (fgDrawType == 1) {
            if (fgLayerId != null) {
                persist.onBeginSaveLayer(fgLayerId!!)
                try {
                    if (fgLayerState != null) {
                        if (fgLayerState!!.isModified() || forceSave) {
                            persist.putJsonState(fgLayerState!!)
                        }
                        fgLayerState?.saveChildJson(persist, forceSave)
                    }
                } finally {
                    persist.onEndSaveLayer(fgLayerId!!)
                }
            }
        }
    }

    fun setCylindrical() {
        // Each of these setters stores one uvMethod code from the list above; the property setter
        // skips an equal value, so repeating a call does not mark the part modified.
        uvMethod = 4
    }

    fun setPlaneX() {
        uvMethod = 0
    }

    fun setPlaneY() {
        uvMethod = 1
    }

    fun setPlaneZ() {
        uvMethod = 2
    }

    fun setSpherical() {
        uvMethod = 3
    }

    fun setTriplanar() {
        uvMethod = 5
    }
}
