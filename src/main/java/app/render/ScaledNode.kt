/*
 * Produces a scaled, cropped copy of another PartTexture's output. With scale 1 it reuses the
 * source's textureInput as is; otherwise it renders the source through a blit material into a new
 * texture held in the scene's id texture cache, rebuilding it only when none is cached or the node
 * has changed. sourceNode registers the source as a dependency, and finishUse tells the scene the
 * cached texture is free once every owner has rendered.
 */
package app.render

import android.graphics.Matrix
import android.graphics.RectF
import com.google.android.filament.Texture
import com.elrirel.utils.FileUtils
import animation.keyframe.SceneHost
import app.graph.NodeStates
import app.graph.SceneNode
import app.graph.createIdentityMatrix
import app.render2.FilamentRenderer
import app.render2.MaterialLayer
import app.render2.RenderPass2
import app.render2.getFloatBytes
import app.util2.AppLogger
import app.util2.GlobalFlags

class ScaledNode(name: String) : PartTexture(name, 0, 0) {
    override fun completeWait(roundId: Long): Boolean {
        val texture=renderScene.getIdTexture(id)
        if(!super.completeWait(roundId))
            return false
        // Scale 1 passes the source's input through, so sourceNode must be set and already hold a
        // textureInput; no dependency is released on this path.
        if (scale == 1.0f){
            val input = (sourceNode as PartTexture).textureInput
            textureInput = input!!
            return true
        }else{
            // An existing texture is removed from the cache before its replacement is created and
            // cached.
            if(texture==null||isChanged()){
                if(texture!=null){
                    renderScene.removeIdTexture(id)
                }
                val newTexture=createBlitTexture()
                renderScene.cacheIdTextureHigh(id,newTexture,this)
                textureInput = TextureDrawParams(newTexture, false, selectSampler(), matrix)
            }else{
                textureInput = TextureDrawParams(texture, false, selectSampler(), matrix)
            }
            // Once textureInput points at the scaled texture, in both the rebuilt and reused
            // cases, each dependency is marked finished for this round.
            dependencies.forEach {
                it.finishUse(this,roundId,true)
            }
        }
        return true
    }

    override fun finishUse(whoUse: SceneNode?, roundId: Long, callDepFinish: Boolean):Boolean {
        if(scale==1.0f){
            return super.finishUse(whoUse, roundId, callDepFinish)
        }else{
            val result=super.finishUse(whoUse, roundId, callDepFinish)
            // Only with a scale other than 1 is there an id texture to release, and only after all
            // owners have rendered.
            if(allOwnersRendered()) {
                renderScene.onFinishUseIdTexture(id)
            }
            return result
        }
    }

    /**
     * Swapping the source moves the dependency from the old node to the new one and marks the
     * texture dirty; setting the same node again does nothing.
     */
    var sourceNode: PartTexture? = null
        set(value) {
            if (field != value) {
                field?.let { removeDependency(it) }
                field = value
                field?.let { addDependency(it) }
                setState(NodeStates.TEXTURE_BIT)
            }
        }
    var cropRect: RectF? = null
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.TEXTURE_BIT)
            }
        }

    var scale: Float = 1f
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.TEXTURE_BIT)
            }
        }

    override fun onPrepare(sceneRender: SceneHost, paras: Map<String, Any>) {
        super.onPrepare(sceneRender, paras)
    }

    /**
     * Scales about the origin: with scale 0.5 the point (100, 40) maps to (50, 20).
     */
    fun buildScaleMatrix(worldW: Float, worldH: Float): Matrix {
        val m = Matrix()
        // Scale about the origin (0,0)
        m.preScale(scale, scale, 0f, 0f)
        return m
    }

    /**
     * Renders the source once, synchronously, through the blit material with an identity UV
     * matrix, scaling via matrixProvider and cropping via rectProvider, then returns the pass's
     * output texture. Requires sceneRender to be a FilamentRenderer and sourceNode to be set.
     */
    fun createBlitTexture():Texture{
        val newUri=FileUtils.toAssetUri("materials/blit_texture_or_color")
        val param= HashMap<String,Any>()
        if(width<=0){
            width = getFloatBytes()
        }
        if(height<=0){
            height = getFloatBytes()
        }
        param["texture"] = sourceNode!!
        param["useTexture"] = 1
        param["baseColor"] = FloatArray(4)
        param["gamaRemove"] = 0
        val matrix=createIdentityMatrix()
        param["uvmatrix"]=matrix
        val renderer=sceneRender as FilamentRenderer
        if(GlobalFlags.enabled) {
            AppLogger.error(ResizeTextureNodeName.name,"resize texture,width:${width},height:${height}")
        }
        val pass=RenderPass2(newUri!!,param, renderer.layerManager,width,height,false)
        pass.matrixProvider = (object : MaterialLayer.MatrixProvider {
            override fun computeMatrix(worldW: Float, worldH: Float): Matrix? {
                return buildScaleMatrix(worldW, worldH)
            }
        })
        pass.rectProvider = CropRectSource(pass, this)
        pass.renderSync()
        pass.clearBuffers(true, false)
        return pass.getOutputTexture()
    }

    private class CropRectSource(
        private val pass: RenderPass2,
        private val node: ScaledNode
    ) : MaterialLayer.RectFProvider {
        /**
         * cropRect must be set before the pass renders; it is mapped through the pass's
         * renderTarget2 matrix.
         */
        override fun computeRect(worldW: Float, worldH: Float): RectF {
            val matrix=pass.renderTarget2
            return matrix.mapRect(node.cropRect!!)
        }
    }
}
