/*
 * Wraps an optional Filament texture and an integer type behind the Nullable2 get() call.
 */
package app.render2

import com.google.android.filament.Texture

import animation.keyframe.Nullable2
import animation.keyframe.RenderFlagOne

class TextureSlot(

     private val textureType: Int = RenderFlagOne.FLAG_ONE,
     fitexture: Texture?

) : Nullable2 {

    private val texture: Texture? = fitexture

    override fun get(): Any {
         // A slot built with a null texture throws here, since null cannot be cast to Any.
         return texture as Any
    }
}
