/*
 * Keeps an ancestor container view and the owner view at the height returned by the height lambda,
 * and saves the container's original height so it can be put back. captureContainer must run first
 * to find and remember the container. syncHeight and refreshHeight then resize it, and
 * restoreHeight returns it to the saved value and forgets it.
 */
package app.timeline

import android.view.View
import com.elrirel.R
import com.elrirel.utils.undos.ViewBaseImpl
import callbacks.EditorView

class ContainerHeightHelper(
    private val workspace: EditorView,
    private val owner: ViewBaseImpl,
    private val height: () -> Int
) {

    private var trackedView: View? = null
    private var savedHeight: Int? = null

    fun captureContainer() {
        // Only the first capture walks the tree and saves the height. Later calls just resync
        // until restoreHeight clears the state.
        if (trackedView == null) {
            // Walk up from the container view until the assist container is reached
            var candidate: View? = workspace.settings.container
            // If no ancestor has that id, candidate ends up null and nothing is tracked.
            while (candidate != null && candidate.id != R.id.assist_container1) {
                val parent = candidate.parent
                candidate = parent as? View
            }
            val container = candidate
            if (container?.layoutParams != null) {
                trackedView = container
                savedHeight = container.layoutParams.height
            }
        }
        syncHeight()
    }

    fun refreshHeight() {
        if (workspace.settings.topScreen === owner) {
            syncHeight()
        }
    }

    fun restoreHeight() {
        trackedView?.let { view ->
            savedHeight?.let { height ->
                view.layoutParams = view.layoutParams.apply {
                    this.height = height
                }
            }
        }
        trackedView = null
        savedHeight = null
    }

    fun applyHeight(desired: Int) {
        trackedView?.layoutParams = trackedView?.layoutParams?.apply {
            this.height = desired
        }
    }

    fun syncHeight() {
        val desiredHeight = height()
        trackedView?.layoutParams = trackedView?.layoutParams?.apply {
            this.height = desiredHeight
        }
        // The owner's params are reassigned only when the height differs, so an unchanged height
        // does not trigger another layout request.
        owner.layoutParams?.let { params ->
            if (params.height != desiredHeight) {
                params.height = desiredHeight
                owner.layoutParams = params
            }
        }
    }
}
