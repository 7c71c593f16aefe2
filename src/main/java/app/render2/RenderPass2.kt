/*
 * Material layer that turns a parameter map into putParameter calls when constructed.
 * Texture-carrying values, PartTexture or TextureDrawParams, become TextureBinding entries
 * wrapping a TextureParam, plus companion uv-matrix and flip entries when autoAddTextureInfo is
 * true; any other value is stored unchanged. The material initializer forwards each instance to
 * onMaterialInstance.
 */
package app.render2

import app.data.TextureBinding
import app.render.PartTexture
import app.render.TextureDrawParams
import com.google.android.filament.MaterialInstance

class RenderPass2(
    material: String,
    paramters: Map<String, Any>,
    sceneRenderImpl: Filament3DManager,
    width: Int,
    height: Int,
    val autoAddTextureInfo: Boolean = true
) :
    MaterialLayer(material, sceneRenderImpl, width, height, "passRender_$material") {

    val parameters2 = paramters

    init {
        // Zero or negative sizes throw IllegalStateException, e.g. width 0 and height 720.
        check(width > 0 && height > 0) { "width:" + width + " or height:" + height + " <= 0" }
        setMaterialInitializer {
            onMaterialInstance(it)
        }
        paramters.forEach {
            val prpName = it.key
            val value = it.value
            if (value is PartTexture) {
                run {
                    // A PartTexture without textureInput throws here via `!!`.
                    val textureInput = value.textureInput!!
                    putParameter(
                        prpName, TextureBinding(
                            TextureParam(prpName, textureInput.texture),
                            textureInput.sampler
                        )
                    )
                    if (autoAddTextureInfo) {
                        // For key "baseColor" this adds "baseColor_uvmatrix" with the transform
                        // and "baseColor_flipv" set to 0.
                        putParameter(prpName + "_uvmatrix", textureInput.transform)
                        putParameter(prpName + "_flipv", 0)
                    }
                }
            } else if (value is TextureDrawParams) {
                run {
                    putParameter(
                        prpName,
                        TextureBinding(
                            TextureParam(prpName, value.texture), value.sampler
                        )
                    )
                    if (autoAddTextureInfo) {
                        putParameter(prpName + "_uvmatrix", value.transform)
                        putParameter(prpName + "_flipv", 0)
                    }
                }
            } else {
                // Values of other types, including numbers and vectors, pass through unchanged.
                putParameter(prpName, it.value)
            }
        }
    }

    /**
     * Receives each material instance from the initializer; the body does nothing.
     */
    fun onMaterialInstance(minst: MaterialInstance) {

    }


}
