/*
 * Renders a content group into a bitmap-backed texture for a render layer and caches that texture
 * in the scene under this node's id. Changing curveConfig or bounds sets TEXTURE_BIT. completeWait
 * rebuilds the texture, sized from bounds, when none is cached or the node reports a change, and
 * then hands it on as textureInput. finishUse reports the id texture finished once all owners have
 * rendered.
 */
package app.render

import android.graphics.RectF
import animation.content3d.ContentGroup
import animation.content3d.ContentRender
import app.animation.timeline.RenderLayer2
import app.graph.BitmapTransforms
import app.graph.NodeStates
import app.graph.SceneNode
import app.render2.BitmapTextures
import app.util2.AppLogger
import app.util2.GlobalFlags
import analytics.BitmapPool

class Curve3dLayer(val renderLayer: RenderLayer2, val  contentGroup: ContentGroup):PartTexture(renderLayer.contentName+"_3dcurve_rawtexture", 0, 0)
{
    var curveConfig: ContentRender? = null
        set(value)
        {
            // Only a different value marks the texture dirty, so assigning the same config or
            // bounds again does not cause a redraw.
            if(field != value)
            {
                field = value
                setState(NodeStates.TEXTURE_BIT)//触发重采样
            }
        }
    var bounds:RectF?=null
        set(value)
        {
            if(field != value)
            {
                field = value
                setState(NodeStates.TEXTURE_BIT)//触发重采样
            }
        }

    @Throws(InterruptedException::class)
    override fun completeWait(roundId: Long): Boolean {
        // The cached texture is fetched before super.completeWait, and if that call returns false
        // nothing else runs.
        var receptionBitmap = renderScene.getIdTexture(id)
        if (!super.completeWait(roundId)) {
            return false
        }
        // The texture is rebuilt when nothing is cached or isChanged is true, and a stale cache
        // entry is removed first.
        if (receptionBitmap == null || isChanged()) {
            receptionBitmap?.let {
                renderScene.removeIdTexture(id)//移除缓存
            }

            if (GlobalFlags.enabled)
                AppLogger.error(CurveTextureNames.rawTextureName, "need to create raw texture for group")
            // bounds must be set with positive width and height before a rebuild, otherwise this
            // throws.
            if (bounds == null || bounds!!.width() <= 0 || bounds!!.height() <= 0)
                throw  IllegalStateException("uibound is null")

            // The bitmap size is bounds rounded, so 100.4 by 49.6 gives 100 by 50.
            var bitmap = BitmapPool.obtainArgb8888(Math.round(bounds!!.width()), Math.round(bounds!!.height()))
            renderLayer.drawContentIntoBitmap(bitmap,contentGroup)
            // The drawn bitmap is flipped vertically before it becomes a texture, then cached
            // under this id with this node as owner.
            receptionBitmap = BitmapTextures.createTexture(BitmapTransforms.flipVertical(bitmap!!), renderScene.engine, false)
            renderScene.cacheIdTextureDefault(id,receptionBitmap,this)//缓存
        }
        // This runs on both paths, so a reused cached texture is also rebound with the current
        // sampler and matrix.
        textureInput = TextureDrawParams(receptionBitmap, true, selectSampler(), matrix)
        return true
    }

    override fun finishUse(whoUse: SceneNode?, roundId: Long, callDepFinish: Boolean): Boolean {
        val ret = super.finishUse(whoUse, roundId, callDepFinish)
        // The cached texture is reported finished only once allOwnersRendered holds, not on every
        // owner's use.
        if(allOwnersRendered())
        {
            renderScene.onFinishUseIdTexture(id)
        }
        return   ret
    }
}
