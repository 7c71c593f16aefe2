/*
 * Mirrors per-round state of a Lottie BaseLayer into a scene node. prepare copies visibility,
 * index, edit state, the 3D flag and the refresh need from the layer. Each property setter flags
 * layerBit only when the value actually differs, so downstream nodes see a change only on real
 * differences. The node name records the layer's position counted from the end of the composition.
 */
package app.render

import app.graph.NodeStates
import app.graph.SceneNode
import com.airbnb.lottie.model.layer.BaseLayer
import layout.maker.gifedit.services.ImageEditState

/**
 * The name suffix is layerCount minus indexInParent, e.g. with 5 layers and index 1 the name ends
 * in "_group_layer_no:4".
 */
class GroupLayer(val renderLayer:BaseLayer):SceneNode(SceneNode.nextId(),renderLayer.debugName+"_group_layer_no:"+ (renderLayer.getComposition().getLayerCount()-renderLayer.layer.getIndexInParent())) {

        //visible property could change over time

    var visible:Boolean = false
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.layerBit)
            }
        }
    var layerIndex:Int = 0
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.layerBit)
            }
        }
    var hasMask:Boolean = false
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.layerBit)
            }
        }
    /**
     * Only written when the layer has an edit state; when the state goes null, prepare sets
     * hasMask to false but leaves the previous editState in place.
     */
    var editState: ImageEditState? = null
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.layerBit)
            }
        }
    var enabled:Boolean = false
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.layerBit)
            }
        }

    var dirty:Boolean = false
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.layerBit)
            }
        }

    // set by the layer: its content is shown see-through (transparent layer, or active matte mask)
    var transparent:Boolean = false
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.layerBit)
            }
        }

    //will by update at runtime for every frame
    var needsUpdate:Boolean = true
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.layerBit)
            }
        }

    open override fun prepare(owner: SceneNode?, roundId: Long, sceneRender: animation.keyframe.SceneHost, paras:Map<String,Any>):Boolean {
        // Layer state is read only when isCurrentRound is false for this roundId; super.prepare is
        // called in either case.
        if(!isCurrentRound(roundId)) {
            visible = renderLayer.isInRange()
            layerIndex = renderLayer.layer.getIndexInParent()
            var state = renderLayer.imageEditState
            if (state == null) {
                hasMask = false;
            } else {
                hasMask = true;
                editState = state
            }
            // enabled follows whether the layer is 3D, not whether it is visible.
            enabled = renderLayer.layer.is3D()
            // Set to true on every fresh round; the setter flags layerBit only when it was false
            // before.
            needsUpdate = true;
        }

        var result=super.prepare(owner,roundId,sceneRender,paras)
        return result
    }


}
