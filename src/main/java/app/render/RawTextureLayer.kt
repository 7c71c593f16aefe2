/*
 * Renders contentGroup's region inside uiBounds through renderLayer, flips it vertically and
 * caches the uploaded texture under this part's id. Changing the selected group or the bounds sets
 * TEXTURE_BIT, and a set bit can make the next completeWait rebuild the texture. Callers must set
 * the bounds before the first build.
 */
package app.render

import android.graphics.RectF
import app.animation.timeline.RenderLayer2
import animation.content3d.ContentGroup
import animation.content3d.ContentRender
import app.graph.BitmapTransforms
import app.graph.NodeStates
import app.graph.SceneNode
import app.render2.BitmapTextures
import app.util2.GlobalFlags
import app.util2.AppLogger

/**
 * Uploads the bitmap rendered for a content group as a texture.
 */
class RawTextureLayer(private val renderLayer: RenderLayer2, private val contentGroup: ContentGroup) : PartTexture(contentGroup.getName() + "_rawtexture", 0, 0) {
    private var uiBounds: RectF? = null
    private var selectedGroup: ContentRender? = null

    /**
     * An equal value leaves the state untouched, so no rebuild is requested.
     */
    fun setSelectedGroup(r: ContentRender?) {
        if (selectedGroup != r) {
            selectedGroup = r
            setState(NodeStates.TEXTURE_BIT)
        }
    }

    /**
     * RectF is compared by value, so passing an equal rectangle does not set TEXTURE_BIT.
     */
    fun setUiBounds(rt: RectF?) {
        if (uiBounds != rt) {
            uiBounds = rt
            setState(NodeStates.TEXTURE_BIT)
        }
    }

    override fun completeWait(roundId: Long): Boolean {
        var texture = renderScene.getIdTexture(id)
        // The base wait must succeed before the texture is built or reused.
        if (!super.completeWait(roundId))
            return false
        if (texture == null || isChanged()) {
            //release texture
            if (texture != null)
                renderScene.removeIdTexture(id)
            if (GlobalFlags.enabled) AppLogger.error(RawTextureGroupName.tag, "need to create raw texture for group")
            // Without bounds a rebuild cannot happen, so completeWait throws instead of returning
            // false.
            val rt = uiBounds ?: throw IllegalStateException("uibound is null")
            // A null render result also throws. No texture is cached, and the next wait tries
            // again.
            val bitmap = renderLayer.renderContentRegion(rt, contentGroup) ?: throw IllegalStateException("bitmap is null")
            val outBitmap = BitmapTransforms.flipVertical(bitmap)
            //create new filament Texture
            texture = BitmapTextures.createTexture(outBitmap, renderScene.engine)
            renderScene.cacheIdTextureDefault(id, texture, this)
        }
        textureInput = TextureDrawParams(texture, true, selectSampler(), matrix)
        return true
    }

    override fun finishUse(whoUse: SceneNode?, roundId: Long, callDepFinish: Boolean): Boolean {
        val res = super.finishUse(whoUse, roundId, callDepFinish)
        // The cached texture is released to the scene only after every owner has rendered.
        if (this.allOwnersRendered())
            renderScene.onFinishUseIdTexture(id)
        return res
    }
}
