package layout.ae.ui.transitions

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.TransitionLayer
import com.airbnb.lottie.model.layer.TransitionNode
import com.elrirel.R
import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.ViewBaseImpl
import callbacks.EditorView
import app.ui.binding.TransitionMoveBinding

/**
 * Moves one sublayer of a transition layer a place earlier or later in the sequence. Each move is
 * recorded for undo; the buttons follow the sublayer's place (none earlier than the first, none
 * later than the last).
 */
class MoveTransitionUI(
    context: Context,
    val movingNode: Layer,
    val workspace: EditorView,
    val node: TransitionNode,
    val layer: TransitionLayer,
) : ViewBaseImpl(context) {
    private val binding = TransitionMoveBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        binding.moveleft.setText(R.string.transition_move_left)
        binding.moveright.setText(R.string.transition_move_right)
        binding.moveleft.setOnClickListener { move(true) }
        binding.moveright.setOnClickListener { move(false) }
        refreshButtons()
    }

    override fun getViewLayoutHeight(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    private fun move(toLeft: Boolean) {
        if (!SublayerMoveAction.swap(layer, movingNode, toLeft)) {
            return
        }
        workspace.redoManager.add(SublayerMoveAction(layer, movingNode, toLeft))
        workspace.saveState()
        workspace.refreshPreview()
        refreshButtons()
    }

    private fun refreshButtons() {
        val index = layer.getSublayers().indexOfFirst { it.mainLayer === movingNode }
        binding.moveleft.isEnabled = index > 0
        binding.moveright.isEnabled = index >= 0 && index < layer.sublayerCount - 1
    }

    /** A move to one side is undone by the swap to the other side. */
    class SublayerMoveAction(val layer: TransitionLayer, val sublayer: Layer, val toLeft: Boolean) : UserAction() {
        override fun perform() {
            swap(layer, sublayer, toLeft)
        }

        override fun undo() {
            swap(layer, sublayer, !toLeft)
        }

        companion object {
            fun swap(layer: TransitionLayer, sublayer: Layer, toLeft: Boolean): Boolean {
                return if (toLeft) layer.swapWithPreviousSublayer(sublayer) else layer.swapWithNextSublayer(sublayer)
            }
        }
    }
}
