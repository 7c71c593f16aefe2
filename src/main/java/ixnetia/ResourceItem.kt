package ixnetia

import app.keyframe.LayerOptionAdapter.OptionItem
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.utils.UserAction

/**
 * Undo entry of the layer menu's lighting switch: the click has already flipped the layer's
 * lighting from [previous]; redo flips it again and undo puts [previous] back. [option] is the
 * menu row the switch belongs to.
 */
class ResourceItem(
    val previous: Boolean,
    val layer: Layer,
    val option: OptionItem
) : UserAction() {

    override fun perform() {
        layer.C.A(!previous)
    }

    override fun undo() {
        layer.C.A(previous)
    }
}
