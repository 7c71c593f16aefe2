/*
 * Renders a material layer that fills with a base color or samples an optional input texture, and
 * keeps the rendered result as its output texture. renderAsync and renderToTexture each produce
 * that texture only while none is stored. chainPass then binds the current output as input 0 of
 * another material layer, renders that layer, and takes its result as the new output, counting
 * each chained pass. setMaterialParams is installed as the material initializer and sets the
 * color, texture, gamma flag and uv matrix.
 */
package app.render

import android.graphics.Color
import app.graph.createIdentityMatrix
import app.render2.BitmapTextures
import app.render2.Filament3DManager
import app.render2.MaterialLayer
import app.util2.CancelToken
import app.util2.Logger
import com.google.android.filament.Colors
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Texture
import com.elrirel.utils.FileUtils

class BlitRenderPass(
    name: String,
    sceneRenderImpl: Filament3DManager,
    inputText: TextureDrawParams?,
    private val baseColor: Int,
    width: Int,
    height: Int,
    blitEffect: String = FileUtils.addAssetPrefix("materials/blit_texture_or_color")
) : MaterialLayer(
    blitEffect,
    sceneRenderImpl,
    width, height,
    name
) {
    private var outputTexture: Texture? = null
    private val inputTexture: TextureDrawParams? = inputText
    private var passCount = 0
    init {
        setMaterialInitializer { instance ->
            setMaterialParams(instance)
        }
    }
    override fun renderAsync(cancelToken:CancelToken):Boolean{
        dlogE("renderchain","start to render pass:${getLayerName()}")
        rendered = true
        // Only the first successful call renders; later calls return true and leave the stored
        // texture as it is.
        if (outputTexture == null) {
            val ret=super.renderAsync(cancelToken)
            if (!ret){
                Logger.e("test", "render canceled")
                // On cancel the buffers are cleared with both flags false and outputTexture stays
                // null, so a later call renders again.
                clearBuffers(false,false)
                return false
            }
            clearBuffers(true,false)
            thrtExIf(outputTexture != null) {
                "finaltexture not null"
            }
            outputTexture = takeOutputTexture()
        }
        return true
    }
    fun getPassCount() = passCount
    override fun release() {
        super.release()
    }

    fun renderToTexture() {
        thrtExIf(outputTexture != null) {
            "prev color is not null"
        }
        // The layer is released before rendering, and a stored output makes this method throw
        // first.
        super.release()
        val cancelToken=CancelToken.DEFAULT
        val ret=super.renderAsync(cancelToken)
        if (!ret){
            Logger.e("test", "render canceled")
            clearBuffers(false,false)
            // A failed render throws here, while renderAsync returns false instead.
            thrtEx("failed to render")
        }
        clearBuffers(true,false)
        outputTexture = takeOutputTexture()
        clearChildren()
    }

    override fun getOutputTexture(): Texture {
        thrtExIfNull(outputTexture) {
            "should render first"
        }
        return outputTexture!!
    }
    private var rendered = false

    fun chainPass(pass: MaterialLayer) {
        // The count rises before any work, so it also counts a pass whose render then throws.
        passCount++
        if (outputTexture == null) {
            renderToTexture()
        }
        // The current output is bound as input 0 of pass with the default sampler.
        pass.addInput(
            outputTexture!!, 0,
            true, BitmapTextures.defaultSampler()
        )
        pass.release()
        val cancelToken=CancelToken.DEFAULT
        val ret=pass.renderAsync(cancelToken)
        if (!ret){
            Logger.e("test", "render canceled")
            pass.clearBuffers(false,false)
            thrtEx("failed to render")
        }
        pass.clearBuffers(true,false)
        pass.clearChildren()
        // The chained pass's texture becomes this pass's output, so chaining A then B renders the
        // base first, then A from it, then B from A's result.
        outputTexture = pass.takeOutputTexture()
    }
    fun setMaterialParams(it: MaterialInstance) {
        // Each channel is an int from 0 to 255, and dividing by 255f maps it into 0..1. For
        // example, 128 becomes about 0.502.
        val red = Color.red(baseColor)
        val green = Color.green(baseColor)
        val blue = Color.blue(baseColor)
        val alpha = Color.alpha(baseColor)
        it.setParameter(
            "baseColor",
            Colors.RgbaType.SRGB,
            red / 255f,
            green / 255f,
            blue / 255f,
            alpha / 255f
        )
        // With an input, its texture, sampler, gamma flag and transform are used. Without one, the
        // layer's dummy texture is bound with an identity uv matrix, and useTexture and gamaRemove
        // are set to 0.
        inputTexture?.let { input ->
            it.setParameter("texture", input.texture, input.sampler)
            it.setParameter("useTexture", 1)
            it.setParameter("gamaRemove", if (input.needGama2Linear) 1 else 0)
            BitmapTextures.applyFloatMatrix(it, "uvmatrix", input.transform)
        } ?: run {
            it.setParameter(
                "texture",
                getLayer().dummyTexture, BitmapTextures.defaultSampler()
            )
            it.setParameter("useTexture", 0)
            it.setParameter("gamaRemove", 0)
            BitmapTextures.applyFloatMatrix(
                it, "uvmatrix",
                createIdentityMatrix()
            )
        }
    }
    /**
     * Textures are destroyed through the owning layer.
     */
    override fun releaseTexture(texture: Texture) {
        getLayer().destroyTexture(texture)
    }
}
