/*
 * Produces the texture for a layer that may have filter effects and a mask. The setters for
 * effects, rawTexture, mask and frames keep the dependency list in step with the referenced nodes
 * and flag EFFECT_BIT, TEXTURE_BIT or MASK_BIT. The progress-related fields flag only when some
 * effect needs progress. prepare checks that a raw texture or a colour is set. completeWait either
 * passes rawTexture's draw input through when there is no effect or mask, or renders through
 * LayerFilterGroup into a texture cached by id, which finishUse releases once all owners have
 * rendered.
 */
package app.render

import android.graphics.RectF
import animation.keyframe.SceneHost
import app.graph.FilterNode
import app.graph.NodeStates
import app.graph.SceneNode
import app.render2.BitmapTextures
import app.render2.FilamentRenderer
import app.util2.AppLogger
import app.util2.GlobalFlags

class MaskEffectLayer(name:String,val effectRootDir:String):PartTexture(name,0,0){

    //progress values only invalidate the effect when an effect needs progress
    var frameNo:Int = 0
        set(value) {
            if (field != value) {
                field = value
                if (needsProgress()) {
                    setState(NodeStates.EFFECT_BIT)
                }
            }
        }
    var progress:Float = 0.0f
        set(value) {
            if (field == value) {
                return
            }
            field = value
            if (needsProgress()) {
                setState(NodeStates.EFFECT_BIT)
            }
        }
    var totalFrames:Int = 0
        set(value) {
            if (field != value) {
                field = value
                if (needsProgress()) {
                    setState(NodeStates.EFFECT_BIT)
                }
            }
        }
    var totalTime:Float = 1.0f
        set(value) {
            if (field == value) {
                return
            }
            field = value
            if (needsProgress()) {
                setState(NodeStates.EFFECT_BIT)
            }
        }

    var effects :List<FilterNode> = ArrayList()
        private set(value) {
            // Compares element by element, so an equal list in the same order neither rewires
            // dependencies nor flags EFFECT_BIT.
            if (field.size == value.size && field.indices.all { field[it] == value[it] }) {
                return
            }
            removeDependencies(field)
            field = value
            addDependencies(value)
            setState(NodeStates.EFFECT_BIT)
            if (GlobalFlags.enabled) {
                AppLogger.error(MaskEffectTextureName.name, "effect is changed")
            }
        }
    var showEffect: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.EFFECT_BIT)
            }
        }

    /**
     * A change moves the dependency from the old node to the new one; a null on either side just
     * skips that half.
     */
    var rawTexture:PartTexture? = null
        set(value) {
            if (field != value) {
                val old = field
                if (old != null) {
                    removeDependency(old)
                }
                field = value
                if (value != null) {
                    addDependency(value)
                }
                setState(NodeStates.TEXTURE_BIT)
                if (GlobalFlags.enabled) {
                    AppLogger.error(MaskEffectTextureName.name, "rawTexture is changed")
                }
            }
        }

    /**
     * In prepare's check, color counts as an alternative to rawTexture.
     */
    var color:Int? = null
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.TEXTURE_BIT)
                if (GlobalFlags.enabled) {
                    AppLogger.error(MaskEffectTextureName.name, "color is changed")
                }
            }
        }


    var mask:MaskLayerRef? = null
        set(value) {
            if (field != value) {
                val old = field
                if (old != null) {
                    removeDependency(old)
                }
                field = value
                if (value != null) {
                    addDependency(value)
                }
                setState(NodeStates.MASK_BIT)
                if (GlobalFlags.enabled) {
                    AppLogger.error(MaskEffectTextureName.name, "mask is changed")
                }
            }
        }

    var frames:Map<Int,PartTexture> = emptyMap()
        private set

    /**
     * width and height follow the bound rounded to whole pixels, e.g. a 99.5 x 50.2 bound gives
     * 100 x 50.
     */
    var bound:RectF = RectF()
        set(value) {
            if (value != field) {
                field = value
                setState(NodeStates.TEXTURE_BIT)
                width = Math.round(field.width())
                height = Math.round(field.height())
                if (GlobalFlags.enabled) {
                    AppLogger.error(MaskEffectTextureName.name, "bound is changed")
                }
            }
        }

    /**
     * Equal maps return early. Otherwise dependencies are removed for each distinct old texture
     * and added for each distinct new one, and toSet handles a texture stored under several keys
     * once. The stored LinkedHashMap is a copy, so later edits to the caller's map do not reach
     * it.
     */
    fun updateFrames(frames:Map<Int,PartTexture>) {
        if (this.frames == frames) {
            return
        }
        this.frames.values.toSet().forEach { removeDependency(it) }
        this.frames = LinkedHashMap(frames)
        this.frames.values.toSet().forEach { addDependency(it) }
        setState(NodeStates.TEXTURE_BIT)
    }

    /**
     * Looks frames up by signed offsets, using an interval of at least 1. E.g. previousCount 2,
     * nextCount 1 and frameInterval 3 read keys -3 and -6 as prevFrame_0/1 and key 3 as
     * nextFrame_0. Any missing key throws, while an empty frames map returns an empty result
     * whatever the counts.
     */
    fun getNeighborFrames(previousCount:Int,nextCount:Int,frameInterval:Int):Map<String,PartTexture> {
        if (frames.isEmpty()) {
            return emptyMap()
        }

        var wrappedIndex=Math.max(1,frameInterval)
        val result=LinkedHashMap<String,PartTexture>();
        for (i in 0 until previousCount) {
            result["prevFrame_"+i]=frames[-1*(i+1) * wrappedIndex] ?:
                throw java.lang.IllegalArgumentException("Missing previous effect frame " + i)
        }

        for(i in 0 until nextCount) {
            result["nextFrame_"+i]=frames[(i+1)*wrappedIndex] ?:
                throw java.lang.IllegalArgumentException("Missing next effect frame " + i)
        }
        return result;
    }


    override fun completeWait(roundId: Long): Boolean {
        var result=super.completeWait(roundId);
        // Casts the host to FilamentRenderer; any other host type throws ClassCastException here.
        val manager=this.sceneRender as FilamentRenderer
        // The pass-through path needs rawTexture and its textureInput to be non-null, and it
        // returns true.
        if(!this.hasEffectOrMask()){
            //just use the raw texture itself.
            if (this.rawTexture == null) {
                throw java.lang.IllegalStateException("raw texture is null for masktexture");
            }
            this.textureInput = this.rawTexture!!.textureInput!!
            return true;
        }
        //fetch the cached texture
        var texture=manager.layerManager.getIdTexture(this.id)
        if(!result){
            return result;
        }
        if (texture == null || isChanged()) {
            //release the old texture before rendering a new one
            if (texture != null) {
                manager.layerManager.removeIdTexture(this.id)
            }


            if (GlobalFlags.enabled) {
                AppLogger.error(MaskEffectTextureName.name, "start to render mask effect");
            }

            // width and height come only from bound's setter, so bound must be assigned before a
            // render is attempted.
            if (width <= 0 || height <= 0) {
                throw java.lang.IllegalStateException(name + " width or height <= 0");
            }

            //render the effects and mask into a new texture
            val painter = LayerFilterGroup(this)
            painter.release()
            texture = painter.color
            // Cached under this id so later rounds reuse the rendered texture until nothing is
            // cached or isChanged forces a redraw.
            manager.layerManager.cacheIdTextureDefault(this.id,texture,this)

        }

        // Unlike the bitmap layers, this passes false as the second argument and uses the default
        // sampler instead of selectSampler().
        this.textureInput = TextureDrawParams(texture!!, false, BitmapTextures.defaultSampler(), matrix);
        return result;
    }

    override fun finishUse(whoUse:SceneNode?,roundId: Long, callDepFinish: Boolean): Boolean {
        //don't clear the texture now
        if((!this.hasEffectOrMask())) {
            return super.finishUse(whoUse, roundId, callDepFinish);
        }

        var result = super.finishUse(whoUse, roundId, callDepFinish)
        //only release the render target when no others use this texture later
        if (allOwnersRendered()) {
            this.renderScene.onFinishUseIdTexture(this.id)
        }
        return result;
    }

    /**
     * Dirtiness comes entirely from rawTexture; without one the node reports clean whatever its
     * own effect or mask state.
     */
    override val isDirty: Boolean
        get() {
            if(this.rawTexture!=null) {
                return this.rawTexture!!.isDirty
            }else{
                return false
            }

        }

    override fun prepare(owner:SceneNode?,roundId:Long,sceneRender:SceneHost, paras:Map<String,Any>):Boolean {
        val  result=super.prepare(owner,roundId,sceneRender,paras)
        // Runs after super.prepare. At least one of rawTexture or color must be set, and with no
        // effects or mask, rawTexture specifically is required.
        if (this.rawTexture == null && color == null) {
            throw  java.lang.IllegalStateException(name+" one of the color or texture should be nonnull ")
        }
        if(!this.hasEffectOrMask()) {
            if (rawTexture == null) {
                throw java.lang.IllegalStateException(name+" should have mask or effect,or rawTexture is not empty")
            }
        }

        return result;
    }

    fun hasEffectOrMask():Boolean {
        return effects.size > 0 || mask != null
    }
    fun needsProgress():Boolean {
        return effects.any({ it.filterItem.needProgress });
    }

    /**
     * effects is assigned first so the progress setters' needsProgress checks see the new list.
     * Frames use a millisecond frame duration: at frameRate 25 each frame is 40 ms, so total 2000
     * and progress 0.5 give frameNo 25 and totalFrames 50. A frameRate of 0 makes the duration
     * infinite, so both results become 0.
     */
    fun updateEffects(ef:List<FilterNode>,progress:Float,total:Float,frameRate:Float){
        effects=ef
        this.progress=progress
        totalTime=total
        val frameDuration=1000.0f/frameRate
        frameNo=Math.round(progress*total/frameDuration)
        totalFrames=Math.round(total/frameDuration)
    }
}
