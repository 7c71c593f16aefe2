/*
 * A material pass built from the maskpass material asset. Its material initializer binds
 * maskTexture with the default sampler to the "mask" parameter, and textures it releases are
 * destroyed through its layer.
 */
package app.render

import app.render2.BitmapTextures
import app.render2.Filament3DManager
import app.render2.MaterialLayer
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Texture
import com.nostra13.universalimageloader.core.download.ImageDownloader

class MaskPassNode(sceneRenderImpl: Filament3DManager,
                   val maskTexture: Texture, width: Int, height: Int) : MaterialLayer(fullpath = ImageDownloader.Scheme.ASSETS.wrap("materials/maskpass.eff"),
    layer3DManage = sceneRenderImpl, width = width, height = height, name = "maskpass") {
    init {
        setMaterialInitializer { setMaskParameter(it) }
    }

    fun setMaskParameter(mi: MaterialInstance) {
        mi.setParameter("mask", maskTexture, BitmapTextures.defaultSampler())
    }

    override fun releaseTexture(texture: Texture) {
        getLayer().destroyTexture(texture)
    }
}
