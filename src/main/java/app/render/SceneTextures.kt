/*
 * Holds the scene name and builds Filament textures of the given size and format with one mip
 * level, usable both as a color attachment to render into and as a sampled input afterwards.
 */
package app.render

import com.google.android.filament.Engine
import com.google.android.filament.Texture

object SceneTextures {
    val sceneName = "Scene"

    //create an renderable texture
    fun createTexture(engine: Engine, width: Int, height: Int, internalformat: Texture.InternalFormat): Texture {
        return Texture.Builder()
            .width(width)
            .height(height)
            .levels(1)
            .usage(Texture.Usage.COLOR_ATTACHMENT or Texture.Usage.SAMPLEABLE)
            .format(internalformat)
            .build(engine);
    }
}
