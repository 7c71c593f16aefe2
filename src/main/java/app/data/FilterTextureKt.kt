/*
 * Turns a filter texture file into a TextureBinding. It first checks that the path is readable,
 * then loads the texture through the renderer's layer manager at the given size and names it after
 * the uniform. The sampler is chosen from the uniform's type code. An unreadable path or an
 * unknown type code throws IllegalStateException, so a caller gets either a complete binding or an
 * exception.
 */
package app.data

import app.filament.MaterialConfig
import app.render2.BitmapTextures
import app.render2.FilamentRenderer
import app.render2.TextureParam
import app.util2.AppLogger
import com.elrirel.utils.FileUtils
import layout.ae.filters.AEUniformItem

fun createTextureBinding(
    fullpath: String,
    width: Int,
    height: Int,
    uniform: AEUniformItem,
    scene: FilamentRenderer
): TextureBinding {
    if (FileUtils.isReadableFile(fullpath)) {
        val texture = scene.layerManager.loadUrlTexture(fullpath, width, height)
        val textureParam = TextureParam(uniform.name, texture)
        // Type codes INDEX_10, INDEX_11 and INDEX_12 select default stretch, repeat and
        // mirror-repeat sampling; any other code throws.
        if (uniform.type == MaterialConfig.INDEX_10) {
            AppLogger.e("texture", "texture:${uniform.name},use stretchmode")
            return TextureBinding(textureParam, BitmapTextures.defaultSampler())
        } else if (uniform.type == MaterialConfig.INDEX_11) {
            AppLogger.e("texture", "texture:${uniform.name},use repeat")
            return TextureBinding(textureParam, BitmapTextures.repeatSampler())
        } else if (uniform.type == MaterialConfig.INDEX_12) {
            AppLogger.e("texture", "texture:${uniform.name},use mirror repeat")
            return TextureBinding(textureParam, BitmapTextures.mirrorRepeatSampler())
        } else {
            throw IllegalStateException("unsupport sampeler type:${uniform.type},${uniform.name}")
        }
    }else{
        throw IllegalStateException("invalid filter texture path :$fullpath")
    }
}
