/*
 * Persists a transition layer as an ordered list of sublayer states, each paired with a
 * TransitionNodeState that holds its transition settings. Three parallel lists, subLayerIds,
 * layerStates and transitionNodeState, are kept index-aligned, and id2LayerTypeForJson maps each
 * id to its layer type so JSON loading can pick the state class. Mutators lock on subLayerIds and
 * mark the state modified. Load methods rebuild the transient layerStates from storage by id and
 * drop ids that fail to load, while save methods snapshot the list under the lock and write each
 * child between begin and end calls. createLayer and createNodeByState turn a stored id back into
 * a live Layer or TransitionNode.
 */
package com.airbnb.lottie.persist

import android.graphics.Rect

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.TransitionNode
import com.airbnb.lottie.model.layer.LayerStateClasses
import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.model.layer.TransitionLayer
import com.alibaba.fastjson.annotation.JSONField

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

import layout.ae.persist.ILayerStorage

import app.util2.AppLogger
import app.util2.ListUtils

private const val TAG = "Transitionstate"
class TransitionLayerState: LayerState() {


    /**
     * Ordered sublayer ids; a position here is the index of the matching entries in layerStates
     * and transitionNodeState, and this list is also the monitor for every synchronized block in
     * the class.
     */
    var subLayerIds = ArrayList<Long>()

    /**
     * Read only by loadChildJson, which needs the type to choose the concrete LayerState class
     * before deserializing; entries are added and removed together with subLayerIds.
     */
    var id2LayerTypeForJson = HashMap<Long, Layer.LayerType>()

    /**
     * Node settings for each sublayer, stored at the same index as that sublayer's id in
     * subLayerIds.
     */
    var transitionNodeState = ArrayList<TransitionNodeState>()

    var originalRect = Rect() // 原始宽高

    /**
     * Excluded from both JSON and Java serialization, so it is empty after deserialization until
     * loadChildFast or loadChildJson fills it from storage in subLayerIds order.
     */
    @JSONField(serialize = false)
    @Transient
    val layerStates = ArrayList<LayerState>()



    /**
     * Sets the name and type on every instance, including those created by clone.
     */
    init {
        layerName = "Transition"
        layerType = Layer.LayerType.Transition
    }

    /**
     * Appends the node's main layer state and node state at the end of all three lists; adding the
     * same state twice throws before anything changes, so the lists stay the same length.
     */
    fun addSublayer(layer: TransitionNode) {
        synchronized(subLayerIds) {
            val state = layer.mainLayer.getLayerState()
            if (layerStates.contains(state)) throw IllegalStateException("state exists already")
            layerStates.add(state)
            transitionNodeState.add(layer.state)
            subLayerIds.add(state.id)
            id2LayerTypeForJson[state.id] = state.layerType
            setModified(true)
        }
    }

    fun clearAllSubllayers() {
        synchronized(subLayerIds) {
            subLayerIds.clear()
            layerStates.clear()
            transitionNodeState.clear()
            id2LayerTypeForJson.clear()
            setModified(true)
        }
    }

    /**
     * Builds a fresh instance and fills it through copyToLayer, which clones each sublayer state
     * and node state instead of sharing them.
     */
    override fun clone(): LayerState {
        val state = TransitionLayerState()
        this.copyToLayer(state)
        return state
    }

    override fun copyToLayer(newstate: LayerState?) {
       super.copyToLayer(newstate)
       val state = newstate as TransitionLayerState
       // Copied by value with set, so the two Rects stay independent.
       state.originalRect.set(originalRect)

        // Node states are deep-copied under the lock, so a concurrent add during cloning cannot
        // leave the copy's lists out of step.
        synchronized(subLayerIds) {
            transitionNodeState.forEach {
                state.transitionNodeState.add(it.cloneNode())
            }
            layerStates.forEach {
                val cloneState = it.clone()
                state.layerStates.add(cloneState)
                // The copy's id list is built from the cloned states' ids rather than copied from
                // subLayerIds, so it matches whatever ids clone() gives them.
                state.subLayerIds.add(cloneState.id)
                state.id2LayerTypeForJson[cloneState.id] = cloneState.layerType
            }
        }
    }

    /**
     * Finds the id's position in subLayerIds and uses the layerStates entry at that position; an
     * unknown id throws instead of returning null.
     */
    fun createLayer(id:Long, composition: LottieComposition, container: CompositionModel):Layer? {
        val idx = subLayerIds.indexOf(id)
        if(idx < 0) {
            throw  IllegalStateException("idx < 0 for id:" + id + " on create layer")
        }
        val state = layerStates[idx]
        return composition.createLayer(container, state)
    }

    fun createNodeByState(
        id:Long,
        composition: LottieComposition,
        container: CompositionModel,
        transitionLayer: TransitionLayer
    ): TransitionNode? {
        // createLayer already throws for an unknown id, so this throw covers only a null result
        // from the composition; the layer is attached before it is wrapped.
        val layer = createLayer(id, composition, container) ?: throw IllegalStateException("failed to create transition nodes for layerid:" + id)
        layer.onAttached()
        // Looked up again to fetch the node state at the same index as the layer state.
        val idx = subLayerIds.indexOf(id)
        val nodeState = transitionNodeState[idx]

        return TransitionNode(transitionLayer, layer, nodeState)
    }


    /**
     * Works like addSublayer but places the entries at idx in all three lists; idx must be between
     * 0 and the current size.
     */
    fun insertSublayer(idx: Int, layer: TransitionNode) {
        synchronized(subLayerIds) {
            val state = layer.mainLayer.getLayerState()
            if (layerStates.contains(state)) throw IllegalStateException("state exists already")
            layerStates.add(idx, state)
            transitionNodeState.add(idx, layer.state)
            subLayerIds.add(idx, state.id)
            id2LayerTypeForJson[state.id] = state.layerType
            setModified(true)
        }
    }

    override fun loadChildFast(persist: ILayerStorage) {
        super.loadChildFast(persist)

        if (subLayerIds.size > 0) {
            val needDeleteList = ArrayList<Long>()
            // Sublayers are loaded in id order, and a null state is logged and its id removed
            // afterwards together with its node state, so the surviving ids, layerStates and
            // transitionNodeState stay aligned.
            subLayerIds.forEach { layerId ->
                persist.onBeginLoadLayer(layerId)
                // Can yield null; the begin and end calls bracket both the lookup and the child
                // load.
                val state = persist.getFastValue(layerId) as LayerState?
                state?.loadChildFast(persist)
                persist.onEndLoadLayer(layerId)
                if (state == null) {
                    AppLogger.error("LayerState", "failed to get layer state for transtion:" + layerId)
                    needDeleteList.add(layerId)
                } else {
                    layerStates.add(state)
                }
            }

            if (needDeleteList.size > 0) {
                removeNodeStatesFor(needDeleteList)
                // Ids are removed only after removeNodeStatesFor runs, because it finds node
                // states by their positions in the still complete subLayerIds.
                ListUtils.removeIf(subLayerIds) {
                    needDeleteList.contains(it)
                }
            }
        }
    }


    override fun loadChildJson(persist: ILayerStorage) {
        super.loadChildJson(persist)

        if (subLayerIds.size > 0) {
            val needDeleteList = ArrayList<Long>()
            subLayerIds.forEach { layerId ->
                val type = id2LayerTypeForJson[layerId]
                if(type == null) {
                    needDeleteList.add(layerId)
                } else {
                    persist.onBeginLoadLayer(layerId)
                    // getStateClass picks the concrete class to deserialize for this type.
                    val state = persist.getJsonValue(layerId, LayerStateClasses.getStateClass(type) as Class<*>) as LayerState?
                    state?.loadChildJson(persist)
                    persist.onEndLoadLayer(layerId)
                    if (state == null) {
                        AppLogger.error("LayerState", "failed to get layer state for transtion:" + layerId)
                        needDeleteList.add(layerId)
                    } else {
                        layerStates.add(state)
                    }
                }

            }

            if (needDeleteList.size > 0) {
                removeNodeStatesFor(needDeleteList)
                ListUtils.removeIf(subLayerIds) {
                    needDeleteList.contains(it)
                }
            }
        }
    }



    /**
     * Walks from the end so removeAt does not shift indices still to be visited; for example, ids
     * [5, 7, 9] with 7 failing removes node index 1 and keeps the nodes for 5 and 9.
     */
    private fun removeNodeStatesFor(ids: List<Long>) {
        for (i in subLayerIds.indices.reversed()) {
            if (ids.contains(subLayerIds[i])) transitionNodeState.removeAt(i)
        }
    }

    override fun onPrepareSave() {
        super.onPrepareSave()
        // handle all node for save
        synchronized(subLayerIds) {
            layerStates.forEach {
                it.onPrepareSave()
            }
        }

    }




    /**
     * Removes entries by equality from each list; a state that is not present throws before any
     * change.
     */
    fun removeSublayer(layer: TransitionNode) {
        synchronized(subLayerIds) {
            val state = layer.mainLayer.getLayerState()
            if (!layerStates.contains(state)) throw IllegalStateException("state not exists")
            layerStates.remove(state)
            transitionNodeState.remove(layer.state)
            subLayerIds.remove(state.id)
            id2LayerTypeForJson.remove(state.id)
            setModified(true)
        }

    }

    override fun saveChildFast(persist: ILayerStorage, forceSave: Boolean) {
        super.saveChildFast(persist, forceSave)

        if (subLayerIds.size > 0) {
            // Snapshots under the lock and writes outside it, so storage calls never hold the
            // lock; sublayers added meanwhile wait for the next save.
            val lints = ArrayList<LayerState>()
            synchronized(subLayerIds) {
                lints.addAll(layerStates)
            }
            lints.forEach {
                persist.onBeginSaveLayer(it.id)
                try {
                    // The flag is cleared before writing, and the child's own children are saved
                    // whether or not the child itself was written.
                    if (it.isModified() || forceSave){
                        it.resetModified()
                        persist.putFastState(it)
                    }
                    it.saveChildFast(persist, forceSave)
                } finally {
                    // Runs even when a write throws, so every onBeginSaveLayer gets its matching
                    // end call.
                    persist.onEndSaveLayer(it.id)
                }
            }
        }
    }

    /**
     * Same flow as saveChildFast, but each state is written as JSON.
     */
    override fun saveChildJson(persist: ILayerStorage, forceSave: Boolean) {
        super.saveChildJson(persist, forceSave)

        if (subLayerIds.size > 0) {
            val lints = ArrayList<LayerState>()
            synchronized(subLayerIds) {
                lints.addAll(layerStates)
            }
            lints.forEach {
                persist.onBeginSaveLayer(it.id)
                try {
                    if (it.isModified() || forceSave){
                        it.resetModified()
                        persist.putJsonState(it)
                    }
                    it.saveChildJson(persist, forceSave)
                } finally {
                    persist.onEndSaveLayer(it.id)
                }
            }
        }
    }

    /**
     * Both states must be present; for example, states [A, B, C] with A and C swapped become [C,
     * B, A], and the ids are swapped in the same way.
     */
    fun swapLayers(layer1: Layer, layer2: Layer) {
        synchronized(subLayerIds) {
            val state1 = layer1.getLayerState()
            val state2 = layer2.getLayerState()
            val idx1 = layerStates.indexOf(state1)
            val idx2 = layerStates.indexOf(state2)
            if (idx1 < 0) throw IllegalStateException("layer 1 no exists")
            if (idx2 < 0) throw IllegalStateException("layer 2 not exists")
            // Checks that both lists agree at the found positions before swapping, since the swap
            // assumes they are aligned; transitionNodeState stays, as the nodes keep their places
            // and only their layers move.
            if (subLayerIds[idx1] != state1.id) throw IllegalStateException("sublayer is not the same with states")
            if (subLayerIds[idx2] != state2.id) throw IllegalStateException("sublayer is not the same with states")

            Collections.swap(layerStates, idx1, idx2)
            Collections.swap(subLayerIds, idx1, idx2)
            setModified(true)
        }
    }

}
