/*
 * Holds a layer, its optional 3D model and a property, plus an optional timeline, ids and list
 * flags that default to null or false; as a data class, equality compares every field.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.Pure3DModel
import layout.ae.ai.motion.AiProperty

internal data class AiPropertyFocus(
    val layer: Layer,
    val model: Pure3DModel?,
    val property: AiProperty,
    val timeline: AiTimelineOperation? = null,
    val attributeId: String? = null,
    val pathId: Int? = null,
    val maskId: Int? = null,
    val effectList: Boolean = false,
    val pathList: Boolean = false,
    val maskList: Boolean = false
)
