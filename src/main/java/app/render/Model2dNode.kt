/*
 * Renders a 2D model through a Filament material steered by two arrays registered as parameters: a
 * four-slot integer flags array and the float weights array. Setters update node parameters, flags
 * and texture dependencies. completeWait then copies them onto the material instance cached for
 * this node id: every parameter goes to a fresh instance, and only changed ones otherwise. Because
 * the arrays are mutated in place, each setter re-registers them after a change.
 */
package app.render

import android.graphics.Color
import android.graphics.PointF
import app.animation.timeline.TextureOrColor
import app.data.Float42
import app.data.Matrix42
import app.graph.MaterialNode
import app.graph.SceneNode
import app.graph.SizedNode
import app.graph.NodeStates
import app.render2.BitmapTextures
import app.util2.AppLogger
import app.util2.GlobalFlags
import com.google.android.filament.Colors
import com.google.android.filament.MaterialInstance

open class Model2dNode(name:String) :
    MaterialNode(SceneNode.nextId(), name, "model2d") {
    var textureNode: SizedNode?=null
    var textureMaskNode: SizedNode?=null
    /**
     * Slots: [0] main texture present, [1] mask present, [2] depth enabled, [3] projective
     * transform present; each holds 0 or 1.
     */
    val flags = intArrayOf(0,0,0,0)
    /**
     * Starts null, so the first comparison with depthEnabled always differs.
     */
    var lastDepthWrite:Boolean? = null
    // "mawd": [0] alpha, [1] offset x, [2] offset y
    val weights: FloatArray = floatArrayOf(1f,1f,1f,1f)
    init{
        this.setIntArrayParameter("flags", flags)
        this.setParameter("mawd", weights)
    }

    override fun completeWait(roundId: Long): Boolean {
        if(!super.completeWait(roundId)){
            return false
        }
        val (instance,isNew) = acquireInstance()
        if(isNew){
            applyBaseParams(instance)
        }else{
            // An existing instance receives only the parameters changed since they were last
            // applied.
            for(param in getChangedParameters()){
                MaterialParams.applyParameter(instance, param.name, param.value)
            }
        }
        applyTextures(instance)
        // Depth write and culling both follow depthEnabled and are only set when the instance is
        // new or the value differs from the one last sent.
        if(isNew||lastDepthWrite!=depthEnabled){
            instance.setDepthWrite(depthEnabled)
            instance.setDepthCulling(depthEnabled)
            lastDepthWrite = depthEnabled
        }
        return true
    }
    private var depthEnabled = false
    fun acquireInstance():Pair<MaterialInstance,Boolean>{
        var instance = renderScene.getCachedMaterialInstance(this.id,this.material)
        var isNew = false
        if(instance==null){
            instance = renderScene.createMaterialInstance(this.id,this.material)
            isNew = true
        }
        return Pair(instance,isNew)
    }
    /**
     * Throws if no instance is cached yet, so it is only usable after acquireInstance has run, for
     * example from completeWait.
     */
    val materialInstance: MaterialInstance get(){
        return renderScene.getCachedMaterialInstance(this.id,this.material)!!
    }
    fun applyTextures(materialInstance: MaterialInstance) {
        // An unset texture slot gets the dummy texture with the default sampler, so every sampler
        // parameter stays bound.
        if(textureNode==null){
            materialInstance.setParameter("texture",renderScene.dummyTexture,BitmapTextures.defaultSampler())
        }else {
            // Requires a PartTexture whose textureInput is already filled; otherwise the cast or
            // the !! throws.
            val dpart = textureNode as PartTexture
            val textureInput = dpart.textureInput!!
            val gamma2Linear = textureInput.isNeedGamma2Linear
            val texture_useflags = IntArray(4)
            // Slot 1 tells the material to convert gamma to linear; the other slots are sent as 0.
            texture_useflags[1] = if(gamma2Linear) 1 else 0
            materialInstance.setParameter(
                "texture",
                textureInput.texture,
                textureInput.sampler
            )
            materialInstance.setParameter("texture_useflags",
                texture_useflags[0],
                texture_useflags[1],
                texture_useflags[2],
                texture_useflags[3],
            )
        }
        if(textureMaskNode==null){
            materialInstance.setParameter("textureMask",renderScene.dummyTexture,BitmapTextures.defaultSampler())
        }else {
            val dpart = textureMaskNode as PartTexture
            val textureInput = dpart.textureInput!!
            materialInstance.setParameter(
                "textureMask",
                textureInput.texture,
                textureInput.sampler
            )
        }
        // Extra named textures follow the same rule: null binds the dummy, and a node that is not
        // a PartTexture throws.
        for(entry in textures){
            val key = entry.key
            val node = entry.value
            if(node==null){
                materialInstance.setParameter(key,renderScene.dummyTexture,BitmapTextures.defaultSampler())
                continue
            }
            if(node !is PartTexture) {
                throw IllegalStateException("invalid texture node:"+key+","+node.javaClass.name)
            }
            val textureInput = node.textureInput!!
            materialInstance.setParameter(
                key,
                textureInput.texture,
                textureInput.sampler
            )
        }
    }

    fun applyBaseParams(inst: MaterialInstance){
        for (param in this.getParameters()) {
            MaterialParams.applyParameter(inst, param.name, param.value)
        }
    }
    fun setAlpha(value:Float){
        // An equal alpha returns early and skips re-registering mawd.
        if(weights[0]==value){
            return
        }
        weights[0] = value
        if(GlobalFlags.enabled){
            AppLogger.error(MaterialParams.tag,"alpha changed:"+value)
        }
        // mawd is re-sent with all four weights, so an earlier offset is kept.
        this.setMatrixParameter("mawd", Float42(weights))
    }

    fun setBaseColor(value:FloatArray){
        val fs = Colors.toLinear(Colors.RgbaType.SRGB, value)
        this.setParameter("baseColor", fs)
    }

    fun setTextureMask(value:SizedNode?){
        // Moves the dependency from the old mask node to the new one and sets flags[1] to match.
        if(textureMaskNode!=value) {
            textureMaskNode?.let {
                removeDependency(it)
            }
            textureMaskNode = value
            if (textureMaskNode != null) {
                flags[1] = 1
            } else {
                flags[1] = 0
            }
            this.setIntArrayParameter("flags", flags)
            textureMaskNode?.let {
                addDependency(it)
            }
        }

    }
    fun setProjectiveTransform(transform:FloatArray?){
        // flags is re-registered only when the presence of a transform flips; a null transform
        // clears flags[3] but leaves the last projectiveTransform parameter in place.
        if(((transform!=null)&&flags[3]==0) || ((transform==null)&& flags[3]==1)){
            flags[3] = if(transform!=null) 1 else 0
            this.setIntArrayParameter("flags", flags)
        }
        if(transform!=null) {
            this.setVectorParameter("projectiveTransform", Matrix42(transform))
        }
    }
    fun setDepthEnabled(value:Boolean){
        if(depthEnabled==value){
            return
        }
        depthEnabled = value
        flags[2] = if(value) 1 else 0
        this.setIntArrayParameter("flags", flags)
    }


    fun setTexture(value:SizedNode?){
        if(textureNode!=value){
            textureNode?.let {
                removeDependency(it)
            }
            textureNode = value
            if(textureNode!=null){
                flags[0] = 1
            }else{
                flags[0] = 0
            }
            this.setIntArrayParameter("flags", flags)
            if(value!=null) {
                this.addDependency(value)
            }
            // Unlike the mask setter, changing the main texture also raises TEXTURE_BIT on the
            // node state.
            setState(NodeStates.TEXTURE_BIT)
        }
    }

    fun setTextureOrColor(textureOrColor: TextureOrColor){
        val color = textureOrColor.color
        if(color!=null) {
            if(textureOrColor.texture!=null){
                throw IllegalStateException("texture must == null for textorcolor")
            }
            // The color comes from an ARGB int, for example 0x80FF0000 gives [1, 0, 0, 0.502], and
            // any texture is cleared.
            this.setBaseColor(
                floatArrayOf(
                    Color.red(color) / 255f,
                    Color.green(color) / 255f,
                    Color.blue(color) / 255f,
                    Color.alpha(color) / 255f
                )
            )
            setTexture(null)
        }else{
            // Without a color a texture is required; if both are null, this throws.
            setTexture(textureOrColor.texture?:throw IllegalStateException("texture must not null"))
        }
    }

    fun setOffset(value:PointF){
        weights[1] = value.x
        weights[2] = value.y
        this.setMatrixParameter("mawd",Float42(weights))
    }

}
