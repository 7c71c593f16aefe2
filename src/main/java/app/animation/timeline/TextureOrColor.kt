/*
 * Pairs an optional part texture with an optional color integer.
 */
package app.animation.timeline

import app.render.PartTexture

class TextureOrColor(
    val texture: PartTexture?,
    val color: Int?
)
