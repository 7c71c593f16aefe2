/*
 * Tracks a moving playhead and, on each forward or backward step, asks the workspace for a target
 * time on the layer. The target is kept only if it is at most timeoutMs ahead in the direction of
 * travel. The result, or -1 when there is none, is passed to workspace.setDuration. A change of
 * direction clears the target, and reset reseeds all state.
 */
package app.keyframe

import callbacks.EditorView
import com.airbnb.lottie.model.layer.Layer
import kotlin.math.abs

class LayerScrubber(
	val layer: Layer,
	val workspace: EditorView
) {
	var targetTime: Double = -1.0
	// 0 = none, 1 = scrubbing backward, 2 = scrubbing forward
	var direction = 0
	var lastTime: Double = -1.0
	var repeatCount = 0
	val timeoutMs = 1000L
	val stableThreshold = 4

	fun onTimeChanged(curTime: Double) {
		// Steps smaller than 10 are ignored, so lastTime only advances in jumps of at least 10.
		if (abs(curTime - lastTime) < 10) return

		if (lastTime < 0) {
			lastTime = curTime
			return
		}

		var target = -1.0

		if (curTime > lastTime) {
			if (direction != 2) {
				direction = 2
				targetTime = -1.0
				repeatCount = 0
			}

			target = workspace.computeLayerX(layer, curTime)
			if (!(target >= 0 && target - curTime <= timeoutMs)) {
				targetTime = -1.0
				repeatCount = 0
			} else {
				// Counts consecutive calls that return the same target; for example, getting 900
				// twice gives 2.
				if (targetTime == target) {
					repeatCount++
				} else {
					repeatCount = 1
				}
				targetTime = target
			}

			workspace.setDuration(targetTime)
		} else if (curTime < lastTime) {
			if (direction != 1) {
				direction = 1
				targetTime = -1.0
				repeatCount = 0
			}
			target = workspace.computeLayerY(layer, curTime)
			if (!(target >= 0 && curTime - target <= timeoutMs)) {
				targetTime = -1.0
				repeatCount = 0
			} else {
				if (targetTime == target) {
					repeatCount++
				} else {
					repeatCount = 1
				}
				targetTime = target
			}

			workspace.setDuration(targetTime)
		}
		lastTime = curTime
	}

	fun release() {
	}

	fun reset(curTime: Double) {
		lastTime = curTime
		this.targetTime = -1.0
		repeatCount = 0
		direction = 0
	}
}
