/*
 * Maps a texture type and opacity flag to a Filament internal format; normal and data textures
 * always get RGBA8.
 */
package app.render2

import com.google.android.filament.Texture

import layout.ae.filament.TextureType

object TextureFormats {

    @JvmStatic
    fun selectFormat(type: TextureType, isopaque: Boolean): Texture.InternalFormat {
        return when (type) {
            TextureType.COLOR -> {
                // Opaque colour uses RGB565; colour with alpha uses SRGB8_A8.
                if (!isopaque) Texture.InternalFormat.SRGB8_A8
                else Texture.InternalFormat.RGB565
            }
            TextureType.NORMAL -> Texture.InternalFormat.RGBA8
            TextureType.DATA   -> Texture.InternalFormat.RGBA8
        }
    }
}
