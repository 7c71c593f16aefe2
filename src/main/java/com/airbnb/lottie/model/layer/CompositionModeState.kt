/*
 * Holds the saved state of a composition layer: an ordered list of child layer states with a
 * matching list of ids, a light layer, a source time range and render flags. Each setter calls
 * setModified only when the value really changes, so save calls can skip states that were not
 * touched. The load methods rebuild layerStates from layerIds through the storage, and each child
 * then loads its own children. JSON loading picks each child's class from id2LayerTypeForJson,
 * which onPrepareSave rebuilds from the live children. Code that reads or changes the two lists
 * locks on the layerStates object.
 */
package com.airbnb.lottie.model.layer

import com.airbnb.lottie.persist.LayerState
import com.airbnb.lottie.persist.LottieCompositionState
import com.airbnb.lottie.persist.Scene3DLayerState
import com.alibaba.fastjson.annotation.JSONField
import layout.ae.persist.ILayerStorage
import layout.ae.persist.IdGenerator
import layout.ae.textmotion.TextMotionCompatibilityException
import layout.ae.transitions.ImageLayerTransitions
import layout.ae.transitions.ImageTransitionFormatException
import org.nustaq.serialization.annotations.Version
import app.util2.AppLogger

/**
 * The primary constructor takes an existing id and the new-created flag and passes both straight
 * to LayerState.
 */
class CompositionModeState(id: Long, newcreated: Boolean) : LayerState(id,newcreated) {

    /**
     * Draws a fresh id from IdGenerator and marks the state as newly created; clone builds its
     * copy with this constructor.
     */
    constructor():this(IdGenerator.nextId().toLong(),true)

    @Version(65)
    var dithering = false
        set(value) {
            // The comparison makes writing the same value a no-op, so the state is not marked for
            // saving again.
            if(field!=value){
                field = value
                setModified(true)
            }
        }

    @Version(65)
    var globalAntialiasing = false
        set(value) {
            if(field!=value){
                field = value
                // This setter passes true to setModified, like the other setters.
                setModified(true)
            }
        }

    /**
     * Unlike the flags above, isUserMoved and resultPath are plain fields, and assigning them does
     * not call setModified.
     */
    @Version(value = 14)
    var isUserMoved = false
    var resultPath = ""

    /**
     * Whole-number start and end times; migrateLongTime2Double copies them into fResStartTime and
     * fResEndTime when those still hold their sentinel.
     */
    @Version(value = 14)
    private var resStartTime: Long = 0
    private var resEndTime: Long = 0

    /**
     * Marks the state modified only when the end time really changes.
     */
    fun setResEndTime(value:Long){
        if(value!=resEndTime){
            resEndTime = value
            setModified(true)
        }
    }

    /**
     * A value of -1 means no resource is linked; copyToLayer always resets copies to -1.
     */
    var resId: Long = -1

    /**
     * The ordered child ids that get persisted; layerStates holds the live objects and is rebuilt
     * from these ids on load.
     */
    var layerIds: ArrayList<Long> = ArrayList()

    /**
     * Left out of both fastjson output and Java serialization; each child is saved and loaded as
     * its own record instead.
     */
    @JSONField(serialize = false)
    @Transient
    var layerStates: ArrayList<LayerState> = ArrayList()

    /**
     * A negative id means no stored light layer, and both load methods then create a default one.
     */
    @Version(value = 5)
    var lightLayerId: Long = -1

    /**
     * Maps each child id to its layer type so that loadChildJson can choose a class before it
     * reads the record.
     */
    @Version(value = 14)
    var id2LayerTypeForJson: HashMap<Long, Layer.LayerType> = HashMap()

    /**
     * Ids already present are skipped, but only when checked against states already held, not
     * within the incoming batch. With three states held and idx 5, the batch goes in at index 3,
     * which means it is appended.
     */
    fun addLayer(layers: List<Layer>, idx: Int) {
        val los = ArrayList<LayerState>(layers.size)
        val ids = ArrayList<Long>(layers.size)
        for (lay in layers) {
            if (findLayerState(lay.getLayerId()) != null) continue
            val state = lay.getLayerState()
            los.add(state)
            ids.add(lay.getLayerId())
        }
        synchronized(layerStates) {
            // An idx larger than the list size appends, as the render layers do; a negative idx
            // throws IndexOutOfBoundsException.
            layerStates.addAll(minOf(idx, layerStates.size), los)
            layerIds.addAll(minOf(idx, layerIds.size), ids)
            setModified(true)
            doCheckLayerState()
        }
    }

    fun addLayer(layer: Layer, idx: Int) {
        val state = layer.getLayerState()
        addLayer(state, idx)
    }

    /**
     * Inserts when idx lies inside the list. A negative idx, or one at or past the size, appends:
     * with two states held, idx 2 and idx -1 both append. A state whose id is already held is
     * ignored.
     */
    fun addLayer(state: LayerState, idx: Int) {
        if (findLayerState(state.id) != null) return
        synchronized(layerStates) {
            if (idx >= 0 && idx < layerStates.size) {
                layerStates.add(idx, state)
                layerIds.add(idx, state.id)
            } else {
                layerStates.add(state)
                layerIds.add(state.id)
            }
            setModified(true)
            doCheckLayerState()
        }
    }

    fun doCheckLayerState() {
    }

    /**
     * Replaces any type already stored for the same id.
     */
    fun addLayerType(layer: LayerState) {
        id2LayerTypeForJson[layer.id] = layer.layerType
    }

    fun setResStartTime(value: Long) {
        if(value!=resStartTime){
            resStartTime = value
            setModified(true)
        }
    }

    @Version(value = 15)
    var useEdgeConstruct3D = true
        set(value) {
            if (field != value) {
                field = value
                setModified(true)
            }
        }

    // double precision versions of resStartTime / resEndTime
    @Version(value = 41)
    var fResStartTime = Double.MIN_VALUE
        set(value) {
            if (value == field) return
            field = value
            setModified(true)
        }

    @Version(value = 41)
    var fResEndTime = Double.MIN_VALUE
        set(value) {
            if (value == field) return
            field = value
            setModified(true)
        }

    /**
     * For example, 1.5 to 4.0 gives 2.5; if both fields still hold the sentinel, the result is
     * 0.0.
     */
    fun clipTime(): Double {
        return fResEndTime - fResStartTime
    }

    /**
     * Returns the first state with a matching id, scanning in order while holding the list lock,
     * or null if no id matches.
     */
    fun findLayerState(layerId: Long): LayerState? {
        if (layerStates == null) return null
        synchronized(layerStates) {
            for (state in layerStates) {
                if (state.id == layerId) {
                    return state
                }
            }
        }
        return null
    }

    /**
     * An id missing from the type map is looked up as LayerType.Unknown.
     */
    fun getLayerClassById(id: Long): Any? {
        return LayerStateClasses.getStateClass(getLayerType(id))
    }

    fun getLayerType(id: Long): Layer.LayerType {
        // Returns the stored type when the map has an entry for the id.
        id2LayerTypeForJson[id]?.let {
            return it
        }
        return Layer.LayerType.Unknown
    }

    /**
     * The target must be a CompositionModeState or the cast throws. Each child is cloned and
     * appended in order, because -1 always appends. The type map is copied with its keys
     * unchanged, and onPrepareSave later rebuilds it from the copied children.
     */
    override fun copyToLayer(newState: LayerState?) {
        super.copyToLayer(newState)
        val state = newState as CompositionModeState
        state.resultPath = resultPath
        state.resId = -1L
        for (lay in layerStates) {
            val cloneState = lay.clone()
            state.addLayer(cloneState, -1)
        }
        // Runs only after every clone is added, so the old and new lists line up index for index.
        ImageLayerTransitions.remapTargets(this.layerStates, state.layerStates)
        if (lightLayerState != null) {
            val cloneState = lightLayerState!!.clone()
            state.lightLayerState = cloneState
            state.lightLayerId = cloneState.id
        }

        state.id2LayerTypeForJson = HashMap(id2LayerTypeForJson)
        // Goes through the setters, so a time copied to the new state marks it modified only when
        // it differs from that state's current value.
        state.setResStartTime(resStartTime)
        state.setResEndTime(resEndTime)
        state.isUserMoved = isUserMoved
        state.useEdgeConstruct3D = useEdgeConstruct3D
        state.fResStartTime = fResStartTime
        state.fResEndTime = fResEndTime

        state.globalAntialiasing = globalAntialiasing
        state.dithering = dithering
    }

    /**
     * The copy gets a new id from the no-argument constructor and then receives every field
     * through copyToLayer.
     */
    override fun clone(): LayerState {
        var ret = CompositionModeState()
        copyToLayer(ret)
        return ret
    }

    /**
     * Not serialized with this state; it is stored separately under lightLayerId.
     */
    @JSONField(serialize = false)
    @Transient
    var lightLayerState: Scene3DLayerState? = null


    /**
     * Setting fResStartTime and fResEndTime to 0.0 replaces the sentinel, so
     * migrateLongTime2Double never overwrites times on newly created states.
     */
    override fun initForNewCreate() {
        super.initForNewCreate()
        if (lightLayerState == null) {
            var lightLayerState = Scene3DLayerState()
            this.lightLayerState = lightLayerState
            lightLayerId = lightLayerState.id
        }
        this.fStartTime = 0.0
        this.fResStartTime = 0.0
        this.fResEndTime = 0.0

    }


    /**
     * Restores the light layer first and then the children listed in layerIds.
     */
    override fun loadChildFast(persist: ILayerStorage) {
        super.loadChildFast(persist)
        val startTime = System.currentTimeMillis()
        if(lightLayerId>=0) {
            lightLayerState = persist.getFastValue(lightLayerId) as Scene3DLayerState?
            lightLayerState?.loadChildFast(persist)
        }
        if(lightLayerState==null) { // no stored light layer: create a default one
            lightLayerState = Scene3DLayerState()
            lightLayerId = lightLayerState!!.id
        }
        val layerIds = layerIds
        if (layerIds != null && layerIds.isNotEmpty()) {
            if (layerStates == null) {
                layerStates = ArrayList<LayerState>()
            }
            else{
                // Clears any states that are already loaded, so loading again does not add the
                // same children twice.
                layerStates.clear()
            }
            for (lid in layerIds) {
                // The finally block makes sure every begin call is matched by an end call, even
                // after a continue or an exception.
                persist.onBeginLoadLayer(lid)
                try {
                    val los = persist.getFastValue(lid) as LayerState?
                    if (los == null) {
                        AppLogger.error(LayerStateClasses.compositeStateKey, "failed to load layer:%d", lid)
                        continue
                    }
                    layerStates.add(los)
                    los.loadChildFast(persist)
                } catch (exx: Exception) {
                    // These two format exceptions abort the whole load; any other exception is
                    // logged and the loop moves on to the next id.
                    if (exx is ImageTransitionFormatException || exx is TextMotionCompatibilityException) {
                        throw exx
                    }
                    AppLogger.error(LayerStateClasses.compositeStateKey, exx)
                }finally {
                    persist.onEndLoadLayer(lid)
                }
            }
            doCheckLayerState()
            AppLogger.info(LayerStateClasses.compositeStateKey, "finish saving composition,timeconsume:%d", System.currentTimeMillis() - startTime)
        }
        AppLogger.info(LayerStateClasses.compositeStateKey, "finish saving composition,timeconsume:%d", System.currentTimeMillis() - startTime)
    }

    /**
     * Unlike the fast path, this loads the children first and the light layer afterwards.
     */
    override fun loadChildJson(persist: ILayerStorage) {
        val startTime = System.currentTimeMillis()
        super.loadChildJson(persist)
        val layerIds = layerIds
        if (layerIds != null && layerIds.isNotEmpty()) {
            if (layerStates == null) {
                layerStates = ArrayList<LayerState>()
            }
            else{
                layerStates.clear()
            }
            for (lid in layerIds) {
                persist.onBeginLoadLayer(lid)
                try {
                    // Uses the type map filled before the save; an id with no class is logged and
                    // skipped.
                    val type = getLayerClassById(lid)
                    if (type == null) {
                        AppLogger.error(LayerStateClasses.compositeStateKey, "failed to get layerstate type for id:$lid")
                        continue
                    }
                    val los = persist.getJsonValue(lid, type as Class<*>) as LayerState?
                    if (los == null) {
                        AppLogger.error(LayerStateClasses.compositeStateKey, "failed to load layer state:%d,clstype:$type", lid)
                        continue
                    }
                    layerStates.add(los)
                    los.loadChildJson(persist)
                } catch (exx: Exception) {
                    if (exx is ImageTransitionFormatException || exx is TextMotionCompatibilityException) {
                        throw exx
                    }
                    AppLogger.error(LayerStateClasses.compositeStateKey, exx)
                }finally {
                    persist.onEndLoadLayer(lid)
                }
            }
            doCheckLayerState()
            AppLogger.info(LayerStateClasses.compositeStateKey, "finish saving composition,timeconsume:%d", System.currentTimeMillis() - startTime)
        }
        // The light layer is read here with a fixed class, not through the type map.
        if (lightLayerId >= 0) {
            this.lightLayerState = persist.getJsonValue(lightLayerId, Scene3DLayerState::class.java)
            if (lightLayerState != null) lightLayerState!!.loadChildJson(persist)
        }
        if(lightLayerState==null) { // no stored light layer: create a default one
            lightLayerState = Scene3DLayerState()
            lightLayerId = lightLayerState!!.id
        }
        AppLogger.info(LayerStateClasses.compositeStateKey, "finish saving composition,timeconsume:%d", System.currentTimeMillis() - startTime)
    }

    /**
     * Passes the call down to each child and the light layer, then rebuilds the type map so the
     * saved map matches the current children.
     */
    override fun onPrepareSave() {
        super.onPrepareSave()
        for (l in layerStates) l.onPrepareSave()
        lightLayerState?.onPrepareSave()
        rebuildLayerTypeJson()
    }

    /**
     * Clearing the map first means types of removed children do not stay in the saved JSON.
     */
    fun rebuildLayerTypeJson(){
        if(layerStates!=null){
            synchronized(layerStates) {
                id2LayerTypeForJson.clear()
                for (l in layerStates) addLayerType(l)
            }
        }
    }

    /**
     * The children are copied into a list under the lock and written outside it; children added or
     * removed during the save are not part of this pass.
     */
    override fun saveChildFast(persist: ILayerStorage, forceSave: Boolean) {
        super.saveChildFast(persist, forceSave)
        val list = ArrayList<LayerState>(layerStates.size)
        synchronized(layerStates) {
            list.addAll(layerStates)
        }
        for (ll in list) {
            persist.onBeginSaveLayer(ll.id)
            try {
                if (ll.isModified() || forceSave) {
                    // The modified flag is cleared before the write; if the write throws the layer
                    // is marked modified again.
                    ll.resetModified()
                    try {
                        persist.putFastState(ll)
                    } catch (e: Exception) {
                        ll.setModified(true)
                        throw e
                    }
                }
                // A child's own sub-records are passed on even when the child itself was not
                // written.
                ll.saveChildFast(persist, forceSave)
            } finally {
                persist.onEndSaveLayer(ll.id)
            }
        }
        // The light layer is written without the begin and end save calls used for the children.
        if (lightLayerState != null) {
            if (lightLayerState!!.isModified() || forceSave) {
                lightLayerState!!.resetModified()
                persist.putFastValue(lightLayerId, lightLayerState!!)
            }
            lightLayerState!!.saveChildFast(persist, forceSave)
        }
    }

    override fun saveChildJson(persist: ILayerStorage, forceSave: Boolean) {
        super.saveChildJson(persist, forceSave)
        if (layerStates != null) {
            val list = ArrayList<LayerState>()
            synchronized(layerStates) {
                list.addAll(layerStates)
            }

            for (ll in list) {
                persist.onBeginSaveLayer(ll.id)
                try {
                    if (ll.isModified() || forceSave) {
                        ll.resetModified()
                        persist.putJsonState(ll)
                    }
                    ll.saveChildJson(persist, forceSave)
                } finally {
                    persist.onEndSaveLayer(ll.id)
                }
            }
        }
        if (lightLayerState != null) {
            if (lightLayerState!!.isModified() || forceSave) {
                lightLayerState!!.resetModified()
                // Prepares the light layer only when it is about to be written, because
                // onPrepareSave does not run the light layer for this path.
                lightLayerState!!.onPrepareSave()
                persist.putJsonValue(lightLayerId, lightLayerState!!)
            }

            lightLayerState!!.saveChildJson(persist, forceSave)
        }
    }

    /**
     * Runs only while fResStartTime holds the sentinel. For example, a resStartTime of 2000 and a
     * resEndTime of 5000 become 2000.0 and 5000.0.
     */
    fun migrateLongTime2Double(){
        if(fResStartTime==Double.MIN_VALUE){
            fResStartTime = resStartTime.toDouble()
            fResEndTime = resEndTime.toDouble()
            setModified(true)
        }
    }

    /**
     * A non-empty layerIds is taken as proof that migration already happened, and only the time
     * conversion runs.
     */
    fun migrateIfNeed(compositionState: LottieCompositionState) {
        super.migrateOld()
        if (layerIds.size > 0) {
            migrateLongTime2Double() //已经被迁移了
            return
        }
        // Moves the ids and states out of the old composition state and clears them there, so only
        // one owner keeps them.
        if(compositionState.layerIds!=null) {
            layerIds.addAll(compositionState.layerIds)
            compositionState.layerIds.clear()
        }
        if(compositionState.layerStates!=null) {
            layerStates.addAll(compositionState.layerStates)
            compositionState.layerStates.clear()
        }
        // Takes over the old light layer along with its id, and creates a default one if there is
        // none.
        lightLayerId = compositionState.lightLayerId
        lightLayerState = compositionState.lightLayerState
        if(lightLayerState==null) { // no light layer to migrate: create a default one
            lightLayerState = Scene3DLayerState()
            lightLayerId = lightLayerState!!.id
        }
        compositionState.setModified(true)

        // Copies the old whole-number end time as a double.
        this.fEndTime = compositionState.endTime.toDouble()
        this.setModified(true)

        migrateLongTime2Double()
    }

    fun removeLayer(layer: Layer) {
        // The lookup walks layerIds; the matching state is removed from layerStates by id, so the
        // two lists need not stay aligned.
        synchronized(layerStates) {
            // Returning right after removeAt leaves the loop before it reads the changed list
            // again, which avoids a ConcurrentModificationException.
            var i = 0
            for (id in layerIds) {
                if (id == layer.getLayerId()) {
                    layerIds.removeAt(i)
                    layerStates.removeAll { it.id == layer.getLayerId() }
                    setModified(true)
                    return
                }
                i++
            }
        }
        // Reached only when no id matches; the lists stay unchanged.
        AppLogger.error(LayerStateClasses.compositeStateKey, "failed to remove layer from state:%d", layer.getLayerId())
    }


}
