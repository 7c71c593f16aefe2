/*
 * Holds the settings of one transition between sublayers: its item, its duration, its interpolator
 * as a name plus parameters, and its uniform variables.
 */
package com.airbnb.lottie.persist

import java.io.Serializable
import java.util.HashMap

import layout.ae.goods.transition.AETransitionItem

import org.nustaq.serialization.annotations.Version

class TransitionNodeState() : Serializable {
    var item: AETransitionItem? = null
    private var duration = 0
    var interpolateName: String? = null
    var interpolateParametes = HashMap<String, String>()
    var uniforms = HashMap<String,AEVariable>()

    /**
     * Double.MIN_VALUE marks a duration that was never set; migrateIfNeed replaces it with the
     * integer duration, while the Int constructor starts at 0.0, so new nodes skip migration.
     */
    @field:Version(41)
    var fDuration = Double.MIN_VALUE

    constructor(newcreate: Int) : this() {
        fDuration = 0.0
    }


    /**
     * item is shared with the copy, the parameter map is copied, and each uniform value is cloned.
     */
    fun cloneNode(): TransitionNodeState {
        val newNode = TransitionNodeState()

        newNode.item = item
        newNode.duration = duration
        newNode.interpolateName = interpolateName
        newNode.interpolateParametes = HashMap(interpolateParametes)
        newNode.fDuration = fDuration

        uniforms.forEach{
            newNode.uniforms[it.key] = it.value.clone()
        }

        return newNode
    }

    fun migrateIfNeed() {
        // migrate need to process original data
        if (fDuration == Double.MIN_VALUE) {
            fDuration =  duration.toDouble()
        }

    }

    fun setInterpertor(inter: InterpolatorItem) {
        val data = KeyframeState.serialInterpolator(inter)
        interpolateName = data.first
        interpolateParametes = data.second
    }
}
