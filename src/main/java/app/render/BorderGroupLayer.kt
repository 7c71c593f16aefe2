package app.render

import analytics.BitmapPool
import android.graphics.RectF
import animation.content3d.BaseStrokeContent
import animation.content3d.ContentGroup
import animation.content3d.ContentRender
import animation.keyframe.SceneHost
import app.animation.timeline.RenderLayer2
import app.graph.BitmapTransforms
import app.graph.NodeStates
import app.graph.SceneNode
import app.render2.BitmapTextures
import app.util2.AppLogger
import app.util2.GlobalFlags

/**
 * Starts at size 0 by 0; the texture size comes from uiBound when the border is drawn.
 */
class BorderGroupLayer(name:String,val border:BaseStrokeContent,val contentGroup:ContentGroup,
                       val renderLayer: RenderLayer2 ):PartTexture(name,0,0) {

    var contentState:ContentRender? = null
        /**
         * contentState is set only from onPrepare; a new value marks textureBit so the border is
         * drawn again.
         */
        private set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.TEXTURE_BIT)
            }
        }

    var uiBound:RectF? = null
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.TEXTURE_BIT)
            }
        }

    override fun completeWait(roundId:Long):Boolean {
        var texture = renderScene.getIdTexture(this.id)
        var result = super.completeWait(roundId)
        if (!result) {
            return result;
        }

        // A cached texture is replaced whenever the node reports a change, not only when it is
        // missing.
        if (texture == null || isChanged()) {
            //release the old texture and render the border into a new one

            if (texture != null) {
                this.renderScene.removeIdTexture(this.id)
            }

            if (GlobalFlags.enabled) {

                AppLogger.error(Border3DCurveTextureName.name, "need to create raw texture for group");
            }


            // Drawing needs a positive bound in both directions; a zero or negative size would
            // give an empty bitmap.
            if (uiBound == null || !(uiBound!!.width() > 0.0F && uiBound!!.height() > 0.0F) ) {
                throw IllegalStateException("uibound is null")
            }


            //draw the unit ui path
            val painterWidth = Math.round(uiBound!!.width())
            // Rounding means a 10.4 by 20.6 bound becomes a 10 by 21 bitmap.
            var painterHeight = Math.round(uiBound!!.height())

            var bitmap=BitmapPool.obtainArgb8888(painterWidth,painterHeight)
            renderLayer.drawIntoBitmap(bitmap,border)
            // Flipped like BitmapLayer so the uploaded rows match texture orientation.
            texture = BitmapTextures.createTexture(BitmapTransforms.flipVertical(bitmap), this.renderScene.engine)
            //set to cache it for later use
            this.renderScene.cacheIdTextureDefault(this.id, texture, this);

        }

        this.textureInput = TextureDrawParams(texture!!, true, selectSampler(), matrix);
        return result;
    }

    override fun finishUse(whoUse:SceneNode?,roundId: Long, callDepFinish: Boolean): Boolean {
        var result = super.finishUse(whoUse, roundId, callDepFinish)
        //only release the render target when no others use this texture later
        if (allOwnersRendered()) {
            this.renderScene.onFinishUseIdTexture(this.id)
        }
        return result;
    }


    override fun onPrepare(sceneRender: SceneHost,paras:Map<String,Any>) {
        super.onPrepare(sceneRender,paras);

        // Rebuilt on every prepare from the current coordinates; textureBit is set only when the
        // result differs.
        contentState=border.createContentRender(sceneRender.coordinates);

    }

}
