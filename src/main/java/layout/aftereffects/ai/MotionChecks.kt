/*
 * Provides a rejecting assertion and an order-sensitive, identity-based comparison of two layer
 * lists.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.model.layer.Layer
import layout.ae.ai.motion.MotionRejected

internal fun ensure(condition: Boolean, code: String) {
	if (!condition) throw MotionRejected(code)
}

internal fun List<Layer>.sameLayers(right: List<Layer>): Boolean =
	size == right.size && indices.all { right[it] === this[it] }
