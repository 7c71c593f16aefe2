/*
 * Supplies a composition layer as a texture. completeWait reuses the texture cached under this
 * node's id while the node is not marked changed; otherwise it rebuilds the texture from the
 * layer, flips it vertically, uploads it, caches it and wraps it in TextureDrawParams. onPrepare
 * reads a key from the layer on every call and sets TEXTURE_BIT when the key differs from the last
 * one. finishUse tells the scene once all owners have rendered.
 */
package app.render

import animation.keyframe.SceneHost
import app.graph.BitmapTransforms
import app.graph.NodeStates
import app.graph.SceneNode
import app.render2.BitmapTextures
import app.util2.AppLogger
import app.util2.GlobalFlags
import com.airbnb.lottie.model.layer.CompositionLayer

class CompositeTextureNode(composite: CompositionLayer) :
    PartTexture(composite.getDebugName() + "_texture", 0, 0) {

    private val compositeLayer: CompositionLayer = composite
    /**
     * Last key read from b1(). It is compared with equals, so an equal but distinct key object
     * counts as unchanged.
     */
    private var currentNode: CacheKey2? = null

    public override fun completeWait(roundId: Long): Boolean {
        var texture = renderScene.getIdTexture(this.id)
        if (!super.completeWait(roundId)) {
            return false
        } else if (texture != null && !this.isChanged()) {
            // 使用原来的结果
        } else {
            // The outdated cached texture is removed before the new one is cached under the same
            // id.
            if (texture != null) {
                // 清理
                renderScene.removeIdTexture(this.id)
            }
            val bm =
                compositeLayer.Z0(0)!!
            val flipBitmap = BitmapTransforms.flipVertical(bm)
            texture = BitmapTextures.createTexture(flipBitmap, renderScene.engine)
            renderScene.cacheIdTextureHigh(this.id, texture, this)
        }

        this.textureInput = TextureDrawParams(
                texture,
                true,
                this.selectSampler(),
                matrix
            )
        return true
    }


    override fun finishUse(whoUse: SceneNode?, roundId: Long, callDepFinish: Boolean): Boolean {
        val handle = super.finishUse(whoUse, roundId, callDepFinish)
        if (this.allOwnersRendered()) {
            this.renderScene.onFinishUseIdTexture(this.id)
        }
        return handle
    }

    public override fun onPrepare(sceneRender: SceneHost, paras: Map<String, Any>) {
        super.onPrepare(sceneRender, paras)

        val key = compositeLayer.b1()

        this.setCurrentNode(key)
    }

    fun setCurrentNode(value: CacheKey2?) {
        if (this.currentNode != value) {
            this.currentNode = value
            if (GlobalFlags.enabled) {
                AppLogger.error(CompositeNodeName.typeName, "composite texture node is changed")
            }
            this.setState(NodeStates.TEXTURE_BIT)
        }
    }
}
