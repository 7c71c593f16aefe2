/*
 * Value-equal bundle of material name, lighting switch, light direction and input signature.
 */
package app.render

import layout.animation.nodes.filament.GlbLightDirection

internal data class PureMaterialRenderSignature(
    val baseMaterial: String,
    val enableLight: Boolean,
    val lightDirection: GlbLightDirection,
    val materialInputs: MaterialSignature,
)
