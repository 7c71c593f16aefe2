/*
 * Turns a layer's full-bitmap render into a texture that drawing uses as this node's input, and
 * recreates it only when nothing is cached under the node id or isChanged() reports a change.
 * onPrepare sizes the node from the layer's clamped size. It then gathers layer masks up the
 * adjust-parent chain and registers them as dependencies. A new mask list or colour matrix sets
 * the mask state bit. completeWait runs after the base wait succeeds: it reuses or rebuilds the
 * texture, releases dependencies for the round and publishes draw params, and finishUse reports to
 * the scene once all owners have rendered.
 */
package app.render

import animation.keyframe.SceneHost
import app.animation.timeline.RenderLayer
import app.graph.BitmapTransforms
import app.graph.NodeStates
import app.graph.SceneNode
import app.render2.BitmapTextures
import app.util2.AppLogger
import app.util2.GlobalFlags
import app.util2.ListUtils
import com.google.android.filament.Texture

class AdjustTextureNode(val renderLayer: RenderLayer): PartTexture(renderLayer.contentName+"_adjust_texture",0,0) {
    private var layerMasks:List<MaskLayerRef>? = null
    private var colorMatrix = null as FloatArray?

    override fun completeWait(roundId: Long): Boolean {
        // The texture cached under this node's id decides below whether it is reused, or removed
        // and recreated.
        var texId = renderScene.getIdTexture(id)
        if (!super.completeWait(roundId)) {
            return false
        }

        if (texId == null || isChanged()) {
            if (GlobalFlags.enabled) {
                AppLogger.error(AdjustMaskNodesTag.TAG, "$name is changed")
            }

            // The stale entry is dropped before the new texture is cached under the same id.
            if (texId != null) {
                renderScene.removeIdTexture(id)
            }

            texId = createTexture()
            renderScene.cacheIdTextureDefault(id, texId, this)
        }
        else {
            if (GlobalFlags.enabled) {
                AppLogger.error(AdjustMaskNodesTag.TAG, "$name is not changed")
            }
        }

        // Every dependency, masks included, is released for this round with callDepFinish set to
        // true.
        for (node in dependencies) {
            node.finishUse(this, roundId, true)
        }

        // Draw params are rebuilt every round, even when the cached texture was reused.
        textureInput = TextureDrawParams(texId, false, selectSampler(), matrix)
        return true
    }

    override fun finishUse(whoUse: SceneNode?, roundId: Long, callDepFinish: Boolean): Boolean {
        val ret = super.finishUse(whoUse, roundId, callDepFinish)
        // The scene hears that the id texture is no longer in use only when allOwnersRendered()
        // holds, not after each caller.
        if (allOwnersRendered()) {
            renderScene.onFinishUseIdTexture(id)
        }
        return ret
    }

    override fun onPrepare(sceneRender: SceneHost, paras: Map<String, Any>) {
        super.onPrepare(sceneRender, paras)
        val size = renderLayer.clampedSize
        width = size.width
        height = size.height
        // The layer's own "layermask" is always added first; a parent is added only when
        // hasMasks("layermask") is true.
        val layerMasks = mutableListOf<MaskLayerRef>()
        layerMasks.add(renderLayer.getMaskTexture("layermask"))
        var pLayer = renderLayer.getLayer().getAdjustParent()
        while(pLayer != null) {
            if(pLayer.hasMasks("layermask")) {
                layerMasks.add(pLayer.getRenderer().getMaskTexture("layermask"))
            }
            pLayer = pLayer.getAdjustParent()
        }
        setLayerMasks(layerMasks)
        if(layerMasks.size > 0) {
            setColorMatrix(renderLayer.getTransformMatrix(sceneRender.coordinates, false).getValues())
        }
    }

    fun createTexture():Texture {
        // A null result from renderFullBitmap throws here; the bitmap is flipped vertically before
        // upload.
        val source = renderLayer.renderFullBitmap()!!
        val bitmap = BitmapTransforms.flipVertical(source)
        val texId = BitmapTextures.createTexture(bitmap, renderScene.engine)
        return texId
    }

    fun setLayerMasks(value:List<MaskLayerRef>?) {
        // Lists that ListUtils.listsEqual treats as equal change nothing; otherwise the old masks
        // are unregistered before the new ones are added, so dependencies follow only the current
        // list.
        if(ListUtils.listsEqual(value,layerMasks)) {
            return
        }
        if(layerMasks != null) {
            removeDependencies(layerMasks!!)
        }
        layerMasks = value
        if(value != null) {
            addDependencies(value)
        }
        setState(NodeStates.MASK_BIT)
        if (GlobalFlags.enabled) {
            AppLogger.error(AdjustMaskNodesTag.TAG,"mask is changed")
        }
    }

    fun setColorMatrix(value:FloatArray?) {
        // Kotlin == on arrays compares references, so a new array with the same values still
        // counts as a change and sets the mask bit.
        if(colorMatrix == value) {
            return
        }
        colorMatrix = value
        setState(NodeStates.MASK_BIT)
    }
}
