/*
 * In onPrepare the node sizes itself to the render layer's clamped size, gathers mask references
 * from that layer and from its adjust-parent chain, and records the layer's transform matrix;
 * changing either the mask list or the matrix sets MASK_BIT. In completeWait it reuses the texture
 * cached under its id in the render scene unless the node changed, otherwise it builds a new one
 * from the layer bitmap, then publishes it as textureInput and finishes its dependencies for the
 * round. finishUse tells the scene the id texture is done once every owner has rendered.
 */
package app.render

import android.graphics.Color
import animation.keyframe.SceneHost
import app.animation.timeline.RenderLayer2
import app.graph.BitmapTransforms
import app.graph.NodeStates
import app.graph.SceneNode
import app.render2.BitmapTextures
import app.render2.getFloatBytes
import analytics.BitmapPool
import app.util2.AppLogger
import app.util2.BitmapUtils
import app.util2.GlobalFlags
import app.util2.ListUtils
import com.google.android.filament.Texture

/**
 * Texture node that builds a mask texture from the render layer and caches it in the Filament
 * manager under id.
 */
class MaskLayer(name: String, val renderLayer: RenderLayer2 ):PartTexture(name, 0, 0) {

    var masks: List<MaskLayerRef>? = null
        /**
         * Dependencies are swapped only when the new list differs by ListUtils.listsEqual: the old
         * masks are removed before the new ones are added, so a mask present in both ends up
         * registered once, then MASK_BIT is set.
         */
        private set(value) {
            //是否相等
            if (!ListUtils.listsEqual(value, field)) {
                val prev = field
                if (prev != null) {
                    this.removeDependencies(prev)
                }
                field = value
                if (value != null) {
                    this.addDependencies(value!!)
                }
                //mask效果改变
                setState(NodeStates.MASK_BIT)
                if (GlobalFlags.enabled) {
                    AppLogger.error(Shape3DImageMaskName.name, "mask is changed")
                }
            }
        }

    override fun completeWait(roundId: Long): Boolean {
        var cookCacheMask = true
        // The cached texture is looked up before the parent's wait completes; if the parent is not
        // ready, false is returned and nothing is built or cached.
        var foundMask = renderScene.getIdTexture(this.id)
        if (!super.completeWait(roundId)) {
            return false
        }
        // The cache is kept only when a texture exists and the node reports no change; a missing
        // texture forces a build even for an unchanged node.
        if (foundMask != null && !this.isChanged()) {
            if (GlobalFlags.enabled) {
                AppLogger.error(Shape3DImageMaskName.name, "${this.name} is not changed")
            }
            cookCacheMask = false
        }
        // A changed mask replaces the cached texture; the old one is removed first so one id
        // never maps to two textures.
        if (cookCacheMask) {
            if (GlobalFlags.enabled) {
                AppLogger.error(Shape3DImageMaskName.name, "${this.name} is changed")
            }
            if (foundMask != null) {
                renderScene.removeIdTexture(this.id)
            }
            foundMask = createMaskTexture()
            renderScene.cacheIdTextureDefault(this.id, foundMask, this)
        }
        // foundMask is non-null here: it is either the texture found in the cache or the one
        // createMaskTexture just returned.
        this.textureInput = TextureDrawParams(
                foundMask!!,
                rawTexture = false,
                sampler = this.selectSampler(),
                transform = matrix
            )
        // Dependencies are released only after the texture input is set, passing true for
        // callDepFinish.
        for (node in dependencies) {
            node.finishUse(this, roundId, true)
        }
        return true
    }

    override fun finishUse(whoUse: SceneNode?, roundId: Long, callDepFinish: Boolean): Boolean {
        val ret = super.finishUse(whoUse, roundId, callDepFinish)
        // The scene is notified only when allOwnersRendered is true, not on each individual
        // owner's finishUse call.
        if (this.allOwnersRendered()) {
            renderScene.onFinishUseIdTexture(this.id)
        }
        return ret
    }


    override fun onPrepare(sceneRender: SceneHost, paras: Map<String, Any>) {
        super.onPrepare(sceneRender, paras)
        val renderSize = renderLayer.clampedSize
        width = renderSize.width
        height = renderSize.height
        val tempList = mutableListOf<MaskLayerRef>()
        // The layer's own mask is always added first, and ancestor masks follow nearest parent
        // first.
        tempList.add(renderLayer.getMaskTexture("layermask"))
        // collect the masks of all ancestor layers as well
        var layer = renderLayer.layer.getAdjustParent()
        // Walks up getAdjustParent until it returns null, skipping ancestors that have no
        // layermask masks.
        while (layer != null) {
            if (layer.hasMasks("layermask")) {
                tempList.add(layer.getRenderer().getMaskTexture("layermask"))
            }
            layer = layer.getAdjustParent()
        }
        this.masks = tempList
        if (tempList.size > 0) {
            val coordinates = sceneRender.coordinates
            val layerMatrix = renderLayer.getTransformMatrix(coordinates, false)
            this.maskMatrix = layerMatrix.getValues()
        }
    }

    fun createMaskTexture(): Texture {
        // Without a layer bitmap a pooled ARGB_8888 bitmap, getFloatBytes() on each side, is
        // erased to white; a real bitmap is flipped vertically before upload.
        var maskBitmap = renderLayer.renderLayerBitmap()
        if (maskBitmap == null) {
            AppLogger.error(Shape3DImageMaskName.name, "mask bitmap is null,so use default")
            maskBitmap = BitmapPool.obtainArgb8888(getFloatBytes(), getFloatBytes())!!
            maskBitmap.eraseColor(Color.WHITE)
        } else {
            maskBitmap = BitmapTransforms.flipVertical(maskBitmap)
        }
        return BitmapTextures.createTexture(maskBitmap, renderScene.engine)
    }

    var maskMatrix: FloatArray? = null
        set(value) {
            // FloatArray equality here is by reference, so a newly returned array counts as a
            // change and sets MASK_BIT even if its values are identical.
            if (field != value) {
                field = value
                //mask效果改变
                setState(NodeStates.MASK_BIT)
            }
        }
}
