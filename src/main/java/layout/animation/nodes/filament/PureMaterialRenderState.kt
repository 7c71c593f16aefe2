/*
 * Builds the render state for a raw material slot from a MaterialEditAttempt. Highlight strength
 * is validated and scaled to 0..1, the highlight color is converted from sRGB to linear RGB, and
 * the reflection settings are carried along.
 */
package layout.animation.nodes.filament

import android.graphics.Color
import app.glb.MaterialEditAttempt
import app.glb.MaterialReflectionSnapshot
import app.render.LinearRgb
import app.render.PureMaterialSignature
import com.airbnb.lottie.model.pure3d.PureMaterialSlotKey
import com.google.android.filament.Colors
import kotlin.math.absoluteValue

internal data class PureMaterialRenderState(
    val key: PureMaterialSlotKey,
    val attempt: MaterialEditAttempt,
    val highlightEnabled: Boolean,
    val strength01: Float,
    val linearColor: LinearRgb,
    val reflection: MaterialReflectionSnapshot?,
    val renderSignature: PureMaterialSignature? = null,
) {
    /**
     * Either an enabled highlight or an enabled reflection makes the slot count as highlighted.
     */
    val isHighlighted: Boolean
        get() = highlightEnabled || reflection?.enabled == true

    companion object FACTORY {
        fun fromAttempt(attempt: MaterialEditAttempt?): PureMaterialRenderState? {
            // A null attempt yields no state, and a null snapshot yields an unhighlighted state in
            // white with no reflection.
            if (attempt == null) return null
            val snapshot = attempt.snapshot
            val highlightStrength = snapshot?.highlightStrength
            // NaN and infinite strengths fail this check, so they disable the highlight and give
            // strength 0.
            val highlightEnabled = highlightStrength != null && highlightStrength.absoluteValue <= Float.MAX_VALUE
            val strength = if (highlightStrength != null && highlightStrength.absoluteValue <= Float.MAX_VALUE) {
                highlightStrength.coerceIn(0f, 100f)
            } else {
                0f
            }
            // A missing highlight color falls back to opaque white.
            val color = snapshot?.highlightColor ?: -1
            // The channels are divided by 255 into the 0..1 range that Filament's sRGB-to-linear
            // conversion expects; alpha is fixed at 1.
            val linear = Colors.toLinear(
                Colors.RgbaType.SRGB,
                Color.red(color) / 255f,
                Color.green(color) / 255f,
                Color.blue(color) / 255f,
                1f,
            )
            return PureMaterialRenderState(
                key = attempt.key as? PureMaterialSlotKey
                    ?: throw IllegalArgumentException("Raw material render attempt requires a PureMaterialSlotKey"),
                attempt = attempt.stripSnapshot(),
                highlightEnabled = highlightEnabled,
                strength01 = strength / 100f,
                linearColor = LinearRgb(linear[0], linear[1], linear[2]),
                reflection = snapshot?.reflection?.deepCopy(),
            )
        }
    }
}
