/*
 * Holds the saved state of a 3D model: its file and preview paths, its model kind, its GLB
 * texture, entity and material data, and a tree of part states. The custom setters set isModified
 * only when the value actually changes, and the save methods use that flag to skip unchanged
 * records. Parts are kept in two forms: partIds is serialized, while partStates and rootPartState
 * are transient and are rebuilt from storage by loadChildJson or loadChildFast using those ids.
 * Saving, onPrepareSave and copyTo then handle this object, its root part and each part in turn.
 * Cylinder settings are stored as named static and animatable properties inherited from the base
 * class.
 */
package com.airbnb.lottie.persist

import com.alibaba.fastjson.annotation.JSONField
import layout.ae.persist.ILayerStorage
import org.nustaq.serialization.annotations.Version
import app.util2.AppLogger

open class Pure3DModelState() : BaseAnimatablesState() {

    @Version(69)
    var glbMaterialPartStates:ArrayList<GlbMaterialPartState> = arrayListOf()

    /**
     * Assigning the same value again leaves isModified untouched.
     */
    @Version(81)
    var glbMaterialVariant:Int = 0
        set(value) {
            if(field != value){
                field = value
                isModified = true
            }
        }

    var relurl: String = ""
        set(value) {
            if(field != value){
                field = value
                isModified = true
            }
        }

    var name: String = ""
        set(value) {
            if(field != value){
                field = value
                isModified = true
            }
        }

    @Version(48)
    var isSetTextureMethod: Boolean = false

    /**
     * Compared with the kModelType_ constants by isGlb, isCylinder and isPipe. It has no setter
     * hook, so changing it does not set isModified.
     */
    @Version(59)
    var modelType: Int = 0;

    /**
     * Nullable, so it has three states. copyTo copies it as it is.
     */
    @Version(64)
    var glbHasLight: Boolean? = null

    @org.nustaq.serialization.annotations.Version(62)
    var glbModelEntitis:ArrayList<EntityInfo> = arrayListOf()

    @org.nustaq.serialization.annotations.Version(62)
    var glbEntityCount = -1

    @org.nustaq.serialization.annotations.Version(62)
    var glbTextureCount = -1;
    @org.nustaq.serialization.annotations.Version(62)
    var glbTextureInfos:ArrayList<GlbTextureInfo> = arrayListOf()

    @org.nustaq.serialization.annotations.Version(64)
    var glbUseGlobalLight: Boolean = true

    var subdivisionIter:Int = 0
        set(value) {
            if(field != value){
                field = value
                isModified = true
            }
        }

    var partCount: Long = 0;
    /**
     * Serialized ids, in the same order as partStates. addPart and removePart throw if the two
     * lists end up with different sizes.
     */
    var partIds: ArrayList<Long> = arrayListOf()
    var previewUrl: String = ""
        set(value) {
            if(field != value){
                field = value
                isModified = true
            }
        }

    /**
     * Kept in step with rootPartState by setRootPartState. On load it is used to fetch the root
     * part.
     */
    var rootId: Long? = null

    /**
     * Not serialized in either format. It stays null until a load or the first addPart, and each
     * load that has ids replaces it.
     */
    @Transient
    @JSONField(serialize = false)
    var partStates: ArrayList<ModelPartState>? = null


    /**
     * Private so that it is only changed through setRootPartState, which keeps rootId in step with
     * it.
     */
    @Transient
    @JSONField(serialize = false)
    private var rootPartState: ModelPartState? = null


    companion object {
        val kModelType_Common = 0;
        val kModelType_Cylinder = 1;
        val kModelType_Pipe = 2;
        val kModelType_GLB = 3;
    }


    val isGlb: Boolean
        @JSONField(serialize = false)
        get() = modelType == kModelType_GLB

    val isCylinder: Boolean
        @JSONField(serialize = false)
        get() = modelType == kModelType_Cylinder

    val isPipe: Boolean
        @JSONField(serialize = false)
        get() = modelType == kModelType_Pipe

    /**
     * Reads the static property "cylinder_stack" and returns 1 when it is absent.
     */
    val cylinderStack: Int
        get() {
            return getStaticObjectProperty("cylinder_stack", Int::class.java)
                ?: 1
        }

    /**
     * Stores count only when it is positive and returns the previous value, or 1 if none was
     * stored. For example, count 0 changes nothing and returns the old value.
     */
    fun setCylinderStack(count: Int): Int {
        val old: Int? =
            getStaticObjectProperty("cylinder_stack", Int::class.java)
        if (count > 0) {
            addStaticProperty("cylinder_stack", count)
        }
        return old
            ?: 1
    }

    /**
     * Cylinder height, sector and radii are stored as animatable states under fixed keys. Each
     * find method casts the result back to AnimatableState<Int> without checking.
     */
    fun addCylinderHeight(state: AnimatableState<Int>) {
        addAnimatableState("cylinder_height", state)
    }

    fun findCylinderHeight(): AnimatableState<Int>? {
        return findAnimatableState("cylinder_height") as AnimatableState<Int>?
    }

    fun addCylinderSector(state: AnimatableState<Int>) {
        addAnimatableState("cylinder_sector", state)
    }

    fun findCylinderSector(): AnimatableState<Int>? {
        return findAnimatableState("cylinder_sector") as AnimatableState<Int>?
    }

    fun addTopRadius(state: AnimatableState<Int>) {
        addAnimatableState("cylinder_top_radius", state)
    }

    fun findTopRadius(): AnimatableState<Int>? {
        return findAnimatableState("cylinder_top_radius") as AnimatableState<Int>?
    }

    fun addBottomRadius(state: AnimatableState<Int>) {
        addAnimatableState("cylinder_bottom_radius", state)
    }

    fun findBottomRadius(): AnimatableState<Int>? {
        return findAnimatableState("cylinder_bottom_radius") as AnimatableState<Int>?
    }

    /**
     * The key "cyclinder_smoothing" must match the one in setCylinderSmooth exactly. A missing
     * value counts as true, and any string other than "true" counts as false.
     */
    val isCylinderSmooth: Boolean
        get() {
            val flag: String? =
                getStaticObjectProperty("cyclinder_smoothing", String::class.java)
            return if (flag == null) {
                true
            } else flag == "true"
        }

    /**
     * Stores the flag as the string "true" or "false" and returns whatever addStaticProperty
     * returns.
     */
    fun setCylinderSmooth(value: Boolean): Boolean {
        return addStaticProperty("cyclinder_smoothing", if (value) "true" else "false")

    }

    /**
     * Creates the list on first use and ignores a part that is already in it by equality. An idx
     * from 0 to partIds.size-1 inserts the part at that position; -1 or any other value appends
     * it. For example, with 3 ids, idx 1 inserts at position 1 and idx 3 appends.
     */
    fun addPart(modelPartState: ModelPartState, idx: Int = -1) {
        if (null == partStates) {
            partStates = arrayListOf()
        } else if (partStates!!.contains(modelPartState)) {
            return
        }
        if (idx in 0..partIds.size - 1) {
            partStates!!.add(idx, modelPartState)
            if (partIds.contains(modelPartState.id)) {
                throw IllegalStateException("id already exits")
            }
            partIds.add(idx, modelPartState.id)
        } else {
            partStates!!.add(modelPartState)
            if (partIds.contains(modelPartState.id)) {
                throw IllegalStateException("id already exits")
            }
            partIds.add(modelPartState.id)
        }
        if (partIds.size != partStates!!.size) {
            throw IllegalStateException("part ids:" + partIds.size + " is not equal to partstates.size:" + partStates!!.size)
        } else {
            // Marks both the part and this model so that the next save writes both.
            modelPartState.isModified = true
            isModified = true
        }
    }

    /**
     * Does nothing when partStates is null. Otherwise it removes the part by equality and its id
     * by value.
     */
    fun removePart(
        modelPartState: ModelPartState
    ) {
        if (null == partStates) {
            return
        }
        partStates!!.remove(modelPartState)
        partIds.remove(modelPartState.id)
        if (partIds.size != partStates!!.size) {
            throw IllegalStateException("part ids:" + partIds.size + " is not equal to partstates.size:" + partStates!!.size)
        } else {
            isModified = true
        }
    }

    /**
     * Fetches the root part, then each id in partIds, through getJsonValue, and afterwards loads
     * their children. Ids that cannot be found are logged and skipped, so partStates can end up
     * shorter than partIds.
     */
    override fun loadChildJson(persist: ILayerStorage) {
        super.loadChildJson(persist)
        if (null != rootId) {
            setRootPartState(persist.getJsonValue(rootId!!, ModelPartState::class.java))
            if (null != rootPartState) {
                rootPartState!!.loadChildJson(persist)
            }
        }
        if (partIds.size > 0) {
            // Replaces any earlier list, with capacity equal to the number of stored ids.
            partStates = ArrayList(partIds.size)
            for (id in partIds) {
                val partState =
                    persist.getJsonValue(id, ModelPartState::class.java)
                if (null != partState) {
                    partStates!!.add(partState)
                } else {
                    AppLogger.error("BaseAnimatablesState", "failed to load 3d model part for id:$id")
                }
            }
            // Children are loaded only after every part has been fetched.
            for (partState in partStates!!) {
                partState.loadChildJson(persist)
            }
        }
    }

    /**
     * Follows the JSON path, using getFastValue with a cast in place of typed JSON lookup.
     */
    override fun loadChildFast(persist: ILayerStorage) {
        super.loadChildFast(persist)
        if (null != rootId) {
            setRootPartState(persist.getFastValue(rootId!!) as ModelPartState?)
            if (null != rootPartState) {
                rootPartState!!.loadChildFast(persist)
            }
        }
        if (partIds.size > 0) {
            partStates = ArrayList(partIds.size)
            for (id in partIds) {
                val partState =
                    persist.getFastValue(id) as ModelPartState?
                if (null != partState) {
                    partStates!!.add(partState)
                } else {
                    AppLogger.error("BaseAnimatablesState", "failed to load 3d model part for id:$id")
                }
            }
            for (partState in partStates!!) {
                partState.loadChildFast(persist)
            }
        }
    }

    /**
     * Writes this object only when it is modified or forceSave is set, but always recurses into
     * the root and the parts, which apply the same test themselves.
     */
    override fun saveChildJson(persist: ILayerStorage, forceSave: Boolean) {
        super.saveChildJson(persist, forceSave)
        if (isModified || forceSave) {
            persist.putJsonState(this)
        }
        if (null != rootPartState) {
            rootPartState!!.saveChildJson(persist, forceSave)
        }
        if (null != partStates) {
            for (partState in partStates!!) {
                partState.saveChildJson(persist, forceSave)
            }
        }
    }

    /**
     * Same order as saveChildJson, using the fast storage format.
     */
    override fun saveChildFast(persist: ILayerStorage, forceSave: Boolean) {
        super.saveChildFast(persist, forceSave)

        if (isModified || forceSave) {
            persist.putFastState(this)
        }
        if (null != rootPartState) {
            rootPartState!!.saveChildFast(persist, forceSave)
        }
        if (null != partStates) {
            for (partState in partStates!!) {
                partState.saveChildFast(persist, forceSave)
            }
        }
    }

    /**
     * Passes the pre-save hook down to the root part and every part after the base class.
     */
    override fun onPrepareSave() {
        super.onPrepareSave()
        if (null != rootPartState) {
            rootPartState!!.onPrepareSave()
        }
        if (null != partStates) {
            for (part in partStates!!) {
                part.onPrepareSave()
            }
        }
    }

    /**
     * Compares by equality. On a change it copies the id, or null when the root is cleared, and
     * marks the model modified. During load the field starts as null, so loading a non-null root
     * also sets isModified.
     */
    fun setRootPartState(rootPartState: com.airbnb.lottie.persist.ModelPartState?) {
        if (this.rootPartState != rootPartState) {
            this.rootPartState = rootPartState
            rootId = rootPartState?.id
            isModified = true
        }
    }

    fun getRootPartState(): com.airbnb.lottie.persist.ModelPartState? {
        return rootPartState
    }

    /**
     * Copies the scalar fields and deep-copies parts, root and GLB lists through clone. copyid is
     * passed only to the base class.
     */
    fun copyTo(state: Pure3DModelState, copyid: Boolean = false) {
        super.copyTo(state, copyid)
        state.relurl = this.relurl
        state.previewUrl = this.previewUrl
        state.name = this.name
        state.isSetTextureMethod = this.isSetTextureMethod
        state.subdivisionIter = this.subdivisionIter
        state.modelType = this.modelType
        state.glbHasLight = this.glbHasLight
        state.glbUseGlobalLight = this.glbUseGlobalLight
        if(partStates != null) {
            // The target's partStates is replaced, but the cloned ids are appended to the target's
            // existing partIds.
            state.partStates = arrayListOf()
            partStates!!.forEach {
                val c_part = it.clone();
                state.partIds.add(c_part.id);
                state.partStates!!.add(c_part)
            }
        }
        if(rootPartState != null){
            // Goes through setRootPartState so that the target's rootId follows the clone's id.
            state.setRootPartState(rootPartState!!.clone());
        }
        // GLB lists are appended to whatever the target already holds.
        if(glbTextureInfos.size >= 0){
            for(info in glbTextureInfos){
                state.glbTextureInfos.add(info.clone())
            }
            state.glbTextureCount = this.glbTextureCount
        }
        if(glbModelEntitis.size >= 0){
            state.glbEntityCount = this.glbEntityCount
            for(info in glbModelEntitis){
                state.glbModelEntitis.add(info.clone())
            }
        }
        this.glbMaterialPartStates.forEach {
            state.glbMaterialPartStates.add(it.clone())
        }
        state.glbMaterialVariant = this.glbMaterialVariant
        // Forces the target to be written on its next save.
        state.isModified = true
    }
}
