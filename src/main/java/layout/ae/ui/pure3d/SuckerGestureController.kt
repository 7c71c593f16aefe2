/*
 * Manages a gesture overlay on the workspace's track container that turns drags into camera
 * rotation. attach() creates the overlay if needed, brings it to the front, shows it only when
 * workspace.hasChanges() is false, and subscribes to "AnimationSuckerModeChange". That
 * notification hides the overlay while isSucker is true and restores the hasChanges-based
 * visibility otherwise. detach() removes the view, clears the reference and unsubscribes, so the
 * next attach builds a fresh overlay.
 */
package layout.ae.ui.pure3d

import analytics.NotificationCenter
import android.view.View
import callbacks.EditorView
import callback.ResultCallback
import layout.ae.ui.modeltexture.Model3DGestureUI

class SuckerGestureController(
    private val workspace: EditorView,
    private val onCameraRotate: ResultCallback<Float, Float>,
) {
    private var gestureUi: Model3DGestureUI? = null
    /**
     * Reads "isSucker" from the notification params as a Boolean; the cast throws if the value is
     * missing or of another type.
     */
    private val suckerListener = NotificationCenter.NamedObserver { _, params ->
        val isSucker = params["isSucker"] as Boolean
        if (isSucker) {
            gestureUi?.setVisibility(View.INVISIBLE)
        } else {
            applySuckerVisibility()
        }
    }

    private fun ensureGestureUi() {
        if (gestureUi == null) {
            gestureUi =
                Model3DGestureUI(
                    workspace.activity,
                    workspace.trackContainer,
                    { distanceX, distanceY -> rotateCamera(distanceX, distanceY) },
                    workspace,
                )
        }
    }

    private fun applySuckerVisibility() {
        // Does nothing while no overlay exists, such as before attach or after detach.
        val currentGestureUi = gestureUi ?: return
        if (workspace.hasChanges()) {
            currentGestureUi.setVisibility(View.INVISIBLE)
        } else {
            currentGestureUi.setVisibility(View.VISIBLE)
        }
    }

    private fun rotateCamera(distanceX: Float, distanceY: Float) {
        // Axes are swapped and negated: a drag of (10, -4) is reported as (4, -10).
        onCameraRotate.onResult(-distanceY, -distanceX)
    }

    fun attach() {
        workspace.removePlaybackListener { applySuckerVisibility() }
        ensureGestureUi()
        // Raises the overlay above the container's other children so it receives touches first.
        workspace.trackContainer.bringChildToFront(gestureUi)
        if (workspace.hasChanges()) {
            gestureUi?.setVisibility(View.INVISIBLE)
        } else {
            gestureUi?.setVisibility(View.VISIBLE)
        }
        NotificationCenter.observe("AnimationSuckerModeChange", suckerListener)
    }

    fun detach() {
        workspace.removePlaybackListener(null)
        gestureUi?.let { workspace.trackContainer.removeView(it) }
        // Clearing the reference makes ensureGestureUi create a new overlay on the next attach.
        gestureUi = null
        NotificationCenter.removeObserver(suckerListener)
    }
}
