/*
 * Describes a queued AI edit; by default its time range runs from the layer's in point to its end
 * time.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.model.layer.Layer

internal interface AiPendingOperation {
	val title: String
	val id: String
	fun apply()
	val layer: com.airbnb.lottie.model.layer.Layer
	val range: Pair<Double, Double>
		get() = layer.getInPoint() to layer.getEndTime()
	val owner: AiPropertyFocus?
	val action: () -> Unit
}
