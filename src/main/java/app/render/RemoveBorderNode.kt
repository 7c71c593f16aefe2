/*
 * Produces the texture for an image layer, optionally running a shader pass that removes black
 * borders from the output of a media effect node. onPrepare feeds the layer's current times,
 * resource and effect list into that media node. completeWait either passes the media texture
 * through or renders, or reuses, a border-removed texture cached in renderScene under this node's
 * id. finishUse signals renderScene once every owner has rendered. Changes to size or border alpha
 * set TEXTURE_BIT, while dirtiness is read from the media node.
 */
package app.render

import com.airbnb.lottie.model.layer.ImageLayer
import com.airbnb.lottie.model.layer.ImageRenderLayer
import com.google.android.filament.Texture
import com.elrirel.utils.FileUtils
import animation.keyframe.SceneHost
import app.graph.NodeStates
import app.graph.SceneNode
import app.render2.FilamentRenderer
import app.render2.RenderPass2
import app.util2.AppLogger
import app.util2.GlobalFlags
import app.util2.ListUtils
import app.util2.EffectPaths

/**
 * 把模型的黑色边框去掉
 */
class RemoveBorderNode(name: String, val layerModel: ImageLayer): PartTexture(name, 0, 0){
    //0f表示不移除 边框
    private var borderAlpha = 0f
    /**
     * This is the source node: its texture is either passed through or fed to the border pass. It
     * is registered as a dependency in init.
     */
    val mediaLayer = MaskEffectNode("${name}_media", EffectPaths.getEffectRootDir())
    //输出的宽高
    private var frameWidth = 0
    private var frameHeight = 0

    /**
     * Changing either dimension sets TEXTURE_BIT. These values also size the render pass in
     * createBorderTexture.
     */
    override var width: Int
        get() = frameWidth
        set(value) {
            if(frameWidth != value){
                frameWidth = value
                setState(NodeStates.TEXTURE_BIT)
            }
        }
    override var height: Int
        get() = frameHeight
        set(value) {
            if(frameHeight != value){
                frameHeight = value
                setState(NodeStates.TEXTURE_BIT)
            }
        }

    init {
        addDependency(mediaLayer)
    }
    /**
     * After the base wait, the method decides between pass-through, reuse of the cached id texture
     * and a fresh render.
     */
    @Throws(InterruptedException::class)
    override fun completeWait(roundId: Long): Boolean {
        val rendered = super.completeWait(roundId)
        // 1/255f is about 0.0039, one step of 8-bit alpha. For example, 0.002 counts as off, so
        // the media texture is passed through and true is returned even when super.completeWait
        // returned false.
        if(borderAlpha < 1/255f){
            textureInput = mediaLayer.textureInput
            if(GlobalFlags.enabled){
                AppLogger.error(ImageLayerTextureHolder.imageLayerTexture, "no remove border,so return directly")
            }
            return true
        }
        //条件不变时复用上一次的 borderTexture
        var borderTexture = renderScene.getIdTexture(id)
        // The cached texture is looked up before this check but is not used when the round was not
        // rendered.
        if(!rendered){
            return false
        }
        // The cached texture is reused only when one exists and isChanged() is false. Otherwise a
        // new pass runs and its result replaces the cache entry.
        if(borderTexture != null && !isChanged()){
            if(GlobalFlags.enabled) {
                AppLogger.error(
                    ImageLayerTextureHolder.imageLayerTexture,
                    "use old texture for border alpha:$borderAlpha"
                )
            }
        }else{
            // The old cached texture is dropped before the new one is cached under the same id.
            if(borderTexture != null) {
                //如果 borderTexture 有值，要先删除
                renderScene.removeIdTexture(id)
            }
            if(GlobalFlags.enabled) {
                AppLogger.error(
                    ImageLayerTextureHolder.imageLayerTexture,
                    "remove border alpha:$borderAlpha,so create a new one"
                )
            }
            borderTexture = createBorderTexture()
            renderScene.cacheIdTextureMedium(id, borderTexture,this)
        }
        // This node's sampler and matrix are applied to whichever texture was chosen.
        textureInput = TextureDrawParams(borderTexture, false, selectSampler(), matrix)
        return true
    }

    override fun finishUse(whoUse: SceneNode?, roundId: Long, callDepFinish: Boolean): Boolean {
        val rendered = super.finishUse(whoUse, roundId, callDepFinish)
        // With removal off, nothing is signalled for the id texture. Otherwise renderScene is told
        // only after allOwnersRendered() holds.
        if(borderAlpha < 1/255f){
            return rendered
        }
        if(allOwnersRendered()){
            renderScene.onFinishUseIdTexture(id)
        }
        return rendered
    }
    /**
     * The layer's keyframe time is mapped to resource time before it is handed to the media node
     * together with the effect list and timing values.
     */
    override fun onPrepare(sceneRender: SceneHost, paras: Map<String, Any>) {
        super.onPrepare(sceneRender, paras)
        val layerFrame = layerModel.getCurrentKeyframeTime()
        val mediaFrame = layerModel.mapToResourceTime(layerFrame)
        val layerSource = layerModel.getAudioResource()
        // vecData comes from the layer only when hasVolume() is false; otherwise a shared scratch list is
        // used.
        val vecData = if(!layerModel.hasVolume()){
            (layerModel.getRenderer() as ImageRenderLayer).getEffects()
        }else{
            ListUtils.getScratchList()
        }
        // When hasVolume() is false, the renderer must be an ImageRenderLayer with a non-null
        // effect list. Otherwise the cast throws ClassCastException or the !! throws
        // NullPointerException.
        mediaLayer.updateEffects(vecData!!, layerModel.getTimeSinceInPoint().toFloat(), layerModel.getVisibleLength().toFloat(), layerSource, mediaFrame)
    }

    /**
     * Dirtiness comes only from the media node. Size and borderAlpha changes act through
     * TEXTURE_BIT instead.
     */
    override val isDirty: Boolean
        get() = mediaLayer.isDirty
    /**
     * The media texture and borderAlpha are passed as the material parameters rawtexture and
     * alphalimit. The pass is rendered synchronously at this node's width and height, and its
     * output texture is taken.
     */
    private fun createBorderTexture(): Texture {
        val effect = "materials/remove_black_border"
        val renderMaterial = FileUtils.toAssetUri(effect)
        val map = HashMap<String, Any>()
        // The media node must already have produced its textureInput, or the !! throws.
        val input = mediaLayer.textureInput!!
        map["rawtexture"] = input.texture
        map["alphalimit"] = borderAlpha
        val rng = (sceneRender as FilamentRenderer).layerManager
        val borderRenderPass = RenderPass2(renderMaterial!!, map, rng, width, height)
        borderRenderPass.renderSync()
        borderRenderPass.clearBuffers(true, false)
        return borderRenderPass.takeOutputTexture()
    }

    //0f 表示不移除
    fun setBorderAlpha(value: Float) {
        // Equal values return early, so repeated calls do not set TEXTURE_BIT.
        if(borderAlpha == value){
            return
        }
        borderAlpha = value
        setState(NodeStates.TEXTURE_BIT)
    }

    fun setMediaVisible(value: Boolean){
        // The media frame is then checked for transparent pixels, which mark the node dirty.
        mediaLayer.medianNode.checkAlpha = value
    }
}
