/*
 * Converts a persisted GLB material part into an immutable render state. fromPersisted turns the
 * stored highlight strength into a 0..1 fraction and a highlight flag, decodes the packed
 * highlight color into linear RGB channels, and reduces the reflection settings to a flag and a
 * mapping mode. withLight later combines this state with a light direction to build the
 * MaterialSnapshot used for rendering.
 */
package layout.animation.nodes.filament

import app.glb.GlbMaterialOverrideAttempt
import app.render.GlbMaterialRenderKey
import app.render.MaterialSnapshot
import com.airbnb.lottie.persist.GlbMaterialPartState
import kotlin.math.absoluteValue
import kotlin.math.pow

internal data class GlbMaterialRenderState(
    val key: GlbMaterialRenderKey,
    val editAttempt: GlbMaterialOverrideAttempt,
    val highlightEnabled: Boolean,
    val strength01: Float,
    val linearRed: Float,
    val linearGreen: Float,
    val linearBlue: Float,
    val reflectionEnabled: Boolean,
    val mappingMode: Int,
) {
    /**
     * Only the light direction comes from outside; all color, strength and reflection fields are
     * copied from this state unchanged.
     */
    fun withLight(lightDirection: GlbLightDirection): MaterialSnapshot = MaterialSnapshot(
        strength01 = strength01,
        linearRed = linearRed,
        linearGreen = linearGreen,
        linearBlue = linearBlue,
        lightX = lightDirection.x,
        lightY = lightDirection.y,
        lightZ = lightDirection.z,
        reflectionEnabled = reflectionEnabled,
        mappingMode = mappingMode,
    )

    /**
     * A part counts as highlighted when either effect is on, even if the highlight strength is
     * zero.
     */
    fun isHighlighted(): Boolean = highlightEnabled || reflectionEnabled

    companion object {
        fun fromPersisted(
            persisted: GlbMaterialPartState,
            editRevision: Long,
        ): GlbMaterialRenderState {
            val highlightStrength = persisted.highlightStrength
            // NaN and infinities fail the finite check and become 0; finite values are clamped to
            // 0..100, so 150 becomes 100 and gives strength01 = 1.0.
            val strength = highlightStrength
                ?.takeIf { it.absoluteValue <= Float.MAX_VALUE }
                ?.coerceIn(0f, 100f)
                ?: 0f
            // A missing highlight color falls back to opaque white.
            val color = persisted.highlightColor ?: -1
            val reflection = persisted.reflection
            return GlbMaterialRenderState(
                key = GlbMaterialRenderKey(persisted.entityIndex, persisted.primitiveIndex),
                editAttempt = GlbMaterialOverrideAttempt.fromPartState(persisted, editRevision),
                highlightEnabled = highlightStrength
                    ?.absoluteValue
                    ?.let { it <= Float.MAX_VALUE } == true,
                strength01 = strength / 100f,
                linearRed = srgbToLinear(((color ushr 16) and 0xFF) / 255f),
                linearGreen = srgbToLinear(((color ushr 8) and 0xFF) / 255f),
                linearBlue = srgbToLinear((color and 0xFF) / 255f),
                reflectionEnabled = reflection?.enabled == true,
                mappingMode = if (reflection?.mappingMode == 1) {
                    1
                } else {
                    0
                },
            )
        }

        /**
         * Piecewise sRGB transfer curve for inputs in 0..1: a linear segment near black and a 2.4
         * power curve above it.
         */
        fun srgbToLinear(value: Float): Float =
            if (value <= 0.04045f) value / 12.92f else ((value + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
    }
}
