/*
 * Wraps a bitmap as a scene texture. The constructor stores a vertically flipped version of the
 * bitmap. completeWait uploads it once per node id when the scene has no cached texture, then
 * wraps it as draw input. finishUse tells the scene the texture is no longer needed once every
 * owner has rendered.
 */
package app.render

import android.graphics.Bitmap
import app.graph.BitmapTransforms
import app.graph.SceneNode
import app.render2.BitmapTextures

class BitmapLayer(bitmap:Bitmap,name:String):PartTexture(name,bitmap.width,bitmap.height){

    //the bitmap is kept vertically flipped for texture upload
    var bitmap:Bitmap = bitmap;
    init {
        // Reassigns the property to the result of flipVertical, so later reads of bitmap never see
        // the constructor argument's orientation.
        this.bitmap= BitmapTransforms.flipVertical(bitmap)
    }


    override fun completeWait(roundId: Long): Boolean {
        // The scene caches textures by this node's id, so a texture uploaded in an earlier round
        // is reused instead of being created again.
        var texture = renderScene.getIdTexture(this.id)
        var result = super.completeWait(roundId)
        if (!result) {
            return result;
        }
        if (texture == null) {
            texture = BitmapTextures.createTexture(bitmap,renderScene.engine)
            renderScene.cacheIdTextureDefault(this.id, texture, this)
        }

        textureInput = TextureDrawParams(texture, true, selectSampler(), matrix)
        return result;
    }

    override fun finishUse(whoUse: SceneNode?, roundId: Long, callDepFinish: Boolean): Boolean {
        var result =  super.finishUse(whoUse, roundId, callDepFinish)
        //only release the render target when no others use this texture later
        if (allOwnersRendered()) {
            this.renderScene.onFinishUseIdTexture(this.id)
        }
        return result;
    }

}
