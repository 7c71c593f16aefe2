/*
 * Turns the text layer's bitmap into a Filament texture stored in the scene under this node's id,
 * and publishes it as textureInput for the nodes that use it. completeWait rebuilds the texture
 * only when none is cached or the node has changed. onPrepare derives the visibility and mask
 * flags from the composition state. finishUse notifies the scene once all owners have rendered.
 */
package app.render

import animation.keyframe.SceneHost
import app.graph.BitmapTransforms
import app.graph.NodeStates
import app.graph.SceneNode
import app.render2.BitmapTextures
import com.airbnb.lottie.model.layer.TextRenderLayer
import com.google.android.filament.Texture

/**
 * Texture built from a text layer's rendered bitmap and cached by id.
 */
class TextLayerTextureNode(val textLayer:TextRenderLayer) : PartTexture(textLayer.debugName+"_2dtexture",0,0) {

    var textureSource:CacheKey2? = null
        private set
    var visible = false
        private set
    var maskEnabled = false
        private set

    override fun completeWait(roundId: Long): Boolean {
        // The cached texture is read before the base completeWait runs.
        var texture: Texture? = renderScene.getIdTexture(id)
        if(!super.completeWait(roundId)){
            return false
        }
        // On a rebuild, the old cached texture is dropped before the new one is cached.
        if (texture == null||isChanged()) {
            if(texture!=null){
                renderScene.removeIdTexture(id)
            }
            // A null bitmap from textLayer.v1(0) aborts the round with an exception.
            var renderBitmap = textLayer.v1(0)
            if(renderBitmap == null){
                throw IllegalStateException("failed to generate 2d texture of textlayer")
            }
            // The bitmap is flipped vertically before the texture is created.
            val flipVertical = BitmapTransforms.flipVertical(renderBitmap)
            texture = BitmapTextures.createTexture(flipVertical, renderScene.engine)
            renderScene.cacheIdTextureDefault(id, texture, this)
        }
        // textureInput is rebuilt every round, even when the cached texture is reused.
        this.textureInput = TextureDrawParams(texture,true,
            selectSampler(),matrix)
        return true
    }


    override fun finishUse(whoUse:SceneNode?,roundId:Long,callDepFinish:Boolean):Boolean{
        val ret = super.finishUse(whoUse,roundId,callDepFinish)
        // The scene is notified only after every owner has rendered, not on each owner's finish.
        if(this.allOwnersRendered()){
            renderScene.onFinishUseIdTexture(id)
        }
        return ret
    }


    override fun onPrepare(sceneRender: SceneHost, paras: Map<String, Any>) {
        super.onPrepare(sceneRender, paras)
        val isStatic = textLayer.composition.isPreviewCacheOff()
        val textAnimator = textLayer.M
        // Visible only while the work is neither exported nor playing, and the animator has an
        // animated stroke width.
        setVisible(!isStatic && !textLayer.composition.isPlaying() && textAnimator!=null&&textAnimator.pathData.isStrokeWidthAnimated()&&textAnimator.pathData.getStrokeWidth()!=null)
        // The mask uses the same two composition checks plus textLayer.e0.
        setMaskEnabled(!isStatic && !textLayer.composition.isPlaying() &&textLayer.e0)
    }

    /**
     * This setter and the two below raise TEXTURE_BIT only when the value actually changes.
     */
    fun setTextureSource(value:CacheKey2?){
        if(textureSource!=value){
            textureSource = value
            setState(NodeStates.TEXTURE_BIT)
        }
    }


    fun setVisible(value:Boolean){
        if(visible!=value){
            visible = value
            setState(NodeStates.TEXTURE_BIT)
        }
    }
    fun setMaskEnabled(value:Boolean){
        if(maskEnabled!=value){
            maskEnabled = value
            setState(NodeStates.TEXTURE_BIT)
        }
    }

}
