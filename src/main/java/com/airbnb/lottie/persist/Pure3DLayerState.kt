/*
 * Holds a layer's 3D model states together with a parallel list of their ids, where only the ids
 * are serialized and the state objects are rebuilt from them. Loading, by either the fast or the
 * JSON path, runs the base load first and then looks up each stored id in the storage. Ids that
 * fail to resolve are dropped and the layer is marked modified, after which each loaded model
 * loads its own children. Saving and pre-save run the base step and then forward to every model.
 */
package com.airbnb.lottie.persist

import com.alibaba.fastjson.annotation.JSONField
import layout.ae.persist.ILayerStorage
import app.util2.AppLogger

class Pure3DLayerState : LayerState() {
    /**
     * Excluded from both JSON and Java serialization, so after deserialization this starts empty
     * until a load method fills it from modelIds.
     */
    @JSONField(serialize = false)
    @Transient
    val modelStates = ArrayList<Pure3DModelState>()
    /**
     * Filled together with modelStates at the same position, so position i in both lists refers to
     * the same model.
     */
    var modelIds = ArrayList<Long>()


    fun addModelState(modeState: Pure3DModelState, idx: Int) {
        var pos = idx
        // Any out-of-range index, for example -1 or modelStates.size, appends at the end.
        if(pos<0 || pos >= modelStates.size) {
            pos = modelStates.size
        }
        // A state already present (by equals) changes nothing and does not mark the layer
        // modified.
        if(!modelStates.contains(modeState)) {
            modelIds.add(pos, modeState.id)
            modelStates.add(pos, modeState)
            setModified(true)
        }

    }

    override fun clone(): LayerState {
        val newstate = Pure3DLayerState()
        copyToLayer(newstate)
        return newstate
    }

    override fun copyToLayer(newstate: LayerState?) {
        super.copyToLayer(newstate)
        // Throws ClassCastException if the target is not a Pure3DLayerState.
        val nstate = newstate as Pure3DLayerState
        for (modelState in modelStates) {
            val newModelState = Pure3DModelState()
            modelState.copyTo(newModelState)
            // Passing -1 appends, so the copies keep the source order and bring their own ids.
            nstate.addModelState(newModelState, -1)
        }
    }

    override fun loadChildFast(persist: ILayerStorage) {
        super.loadChildFast(persist)

        if(modelIds.size >0) {
            val deads = ArrayList<Long>()
            for(modeid in modelIds) {
                val o = persist.getFastValue<Pure3DModelState>(modeid)
                if(o!= null) {
                    modelStates.add(o as Pure3DModelState)
                } else {
                    deads.add(modeid)
                    AppLogger.e("LayerState", "failed to load 3d model state:${modeid}")
                }
            }
            // Ids are removed only after the loop, because removing while iterating modelIds would
            // throw.
            if(deads.size > 0) {
                for(deadid in deads) {
                    modelIds.remove(deadid)
                }
                setModified(true)
            }
        }

        modelStates?.run {
            for(modeState in this) {
                modeState.loadChildFast(persist)
            }
        }
    }


    override fun loadChildJson(persist: ILayerStorage) {
        super.loadChildJson(persist)
        if(modelIds.size >0) {
            val deads = ArrayList<Long>()
            for(modeid in modelIds) {
                val o = persist.getJsonValue(modeid, Pure3DModelState::class.java)
                if(o!= null) {
                    modelStates.add(o)
                } else {
                    deads.add(modeid)
                    AppLogger.e("LayerState", "failed to load 3d model state:${modeid}")
                }
            }
            if(deads.size > 0) {
                for(deadid in deads) {
                    modelIds.remove(deadid)
                }
                setModified(true)
            }
        }

        modelStates?.run {
            for(modeState in this) {
                modeState.loadChildJson(persist)
            }
        }
    }

    override fun onPrepareSave() {
        super.onPrepareSave()
        for(modelState in modelStates) {
            modelState.onPrepareSave()
        }
    }

    fun removeModelState(modeState: Pure3DModelState) {
        val removed = modelStates.remove(modeState)
        // The id is removed even when the state was not in the list, but only a removed state
        // marks the layer modified.
        modelIds.remove(modeState.id)
        if(removed) {
            setModified(true)
        }
    }

    override fun saveChildFast(persist: ILayerStorage, forceSave: Boolean) {
        super.saveChildFast(persist, forceSave)
        modelStates?.run {
            for(modeState in modelStates) {
                modeState.saveChildFast(persist, forceSave)
            }
        }
    }

    override fun saveChildJson(persist: ILayerStorage, forceSave: Boolean) {
        super.saveChildJson(persist, forceSave)
        modelStates?.run {
            for(modeState in modelStates) {
                modeState.saveChildJson(persist, forceSave)
            }
        }
    }

}
