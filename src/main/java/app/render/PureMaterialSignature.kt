package app.render

import layout.animation.nodes.filament.GlbLightDirection

/**
 * What a raw model part looked like when its material state was last rendered: base material
 * name, visibility, key light direction and the material type in use. A change in any of them
 * makes the state differ, so the renderer applies it again.
 */
data class PureMaterialSignature(
    val baseName: String,
    val visible: Boolean,
    val keyLight: GlbLightDirection,
    val materialType: String,
)
