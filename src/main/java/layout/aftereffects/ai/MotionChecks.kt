package layout.aftereffects.ai

import com.airbnb.lottie.model.layer.Layer
import layout.ae.ai.motion.MotionRejected

private fun require(condition: Boolean, code: String) {
	if (!condition) throw MotionRejected(code)
}

/**
 * Equal only when both lists hold the very same instances in the same order; equals() is not used.
 */
private fun sameLayers(left: List<Layer>, right: List<Layer>): Boolean =
	left.size == right.size && left.indices.all { right[it] === left[it] }
