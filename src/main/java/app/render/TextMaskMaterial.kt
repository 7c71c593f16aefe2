/*
 * Produces a mask texture for 3D text by running an offscreen render pass over a whole texture, a
 * region array and a character texture, and keeps the result in the scene's per-id texture cache.
 * The three setters swap graph dependencies and set TEXTURE_BIT. completeWait renders again when
 * no texture is cached or the node changed, and finishUse reports when every owner has rendered.
 */
package app.render

import app.graph.NodeStates
import app.graph.SceneNode
import app.render2.RenderPass2
import app.render2.FilamentRenderer
import com.google.android.filament.Texture
import com.elrirel.utils.FileUtils

/**
 * Texture node that renders a text mask from the whole texture, a region and a character texture
 * in an offscreen pass, and caches the result under id.
 */
class TextMaskMaterial(name:String):PartTexture(name, 0,0){
    private var wholeTexture: PartTexture? = null
    private var region:FloatArray? = null
    private var charTexture: PartTexture? = null
    override fun completeWait(roundId: Long): Boolean {
        // The cached texture is read before super.completeWait runs.
        var mask:Texture? = renderScene.getIdTexture(id)
        if(!super.completeWait(roundId)) return false
        if(mask == null || isChanged()) {
            if(mask != null) {
                //remove
                renderScene.removeIdTexture(id)
            }
            // All three inputs must be set, or the !! throws, and sceneRender must be a
            // FilamentRenderer for the cast. The output size equals the character texture's size.
            val params = mutableMapOf<String, Any>()
            params.put("wholeTexture", wholeTexture!!)
            params.put("region", region!!)
            params.put("charTexture", charTexture!!)

            val renderPass = RenderPass2(FileUtils.addAssetPrefix("materials/text_3dimage_mask"),
                params,
                (sceneRender as FilamentRenderer).layerManager,
                charTexture!!.width,
                charTexture!!.height)
            renderPass.renderSync()
            renderPass.clearBuffers(true, false)
            // The pass output is cached under id with this node as owner, replacing the stale
            // texture removed above.
            mask = renderPass.takeOutputTexture()
            //记录到渲染池
            renderScene.cacheIdTextureDefault(id, mask!!, this)
        }
        // Whether reused or freshly rendered, the mask becomes this node's textureInput with the
        // current sampler and matrix.
        textureInput = TextureDrawParams(mask!!, false,
            selectSampler(), matrix)
        return true
    }

    override fun finishUse(whoUse: SceneNode?, roundId: Long, callDepFinish: Boolean): Boolean {
        val re = super.finishUse(whoUse, roundId, callDepFinish)
        // Once every owner has rendered, the scene is told the id texture is no longer in use.
        if(allOwnersRendered()) {
            renderScene.onFinishUseIdTexture(id)
        }
        return re
    }

    fun setWholeTexture(texture2: PartTexture?) {
        if(wholeTexture != texture2) {
            wholeTexture?.let {
                removeDependency(it)
            }
            wholeTexture = texture2
            wholeTexture?.let {
                addDependency(it)
            }
            setState(NodeStates.TEXTURE_BIT)
        }
    }
    fun setRegion(arr: FloatArray?) {
        // contentEquals treats two nulls as equal, so clearing an already empty region sets no
        // bit.
        if(!region.contentEquals(arr)) {
            region = arr
            setState(NodeStates.TEXTURE_BIT)
        }
    }

    fun getRegion():FloatArray? {
        return region
    }

    fun setCharTexture(bitmap: PartTexture?) = run {
        if(charTexture != bitmap) {
            charTexture?.let {
                removeDependency(it)
            }
            charTexture = bitmap
            charTexture?.let {
                addDependency(it)
            }
            setState(NodeStates.TEXTURE_BIT)
        }
    }

}
