/*
 * Exposes a constant string and a typed getter that returns the same value.
 */
package app.render

object ImageLayerTextureHolder {
    const val IMAGE_LAYER_TEXTURE = "ImageLayerTexture"

    val imageLayerTexture: String get() = IMAGE_LAYER_TEXTURE
}
