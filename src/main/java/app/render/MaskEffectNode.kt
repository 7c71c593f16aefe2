/*
 * Renders a stack of filter effects over one media frame and caches the result under the node's
 * id. Callers feed it through updateEffects, which swaps the effect list, sizes the extra previous
 * and next frame nodes to what the effects ask for, and moves every media node to the right clip
 * time; changed inputs set state bits. In a render round, prepare checks that a clip is set,
 * completeWait reuses or re-renders the cached texture, and finishUse reports when owners are done
 * with it. With no effects the media frame passes straight through.
 */
package app.render

import app.animation.timeline.LayerClip
import animation.keyframe.SceneHost
import app.graph.FilterNode
import app.graph.NodeStates
import app.graph.SceneNode
import app.render2.BitmapTextures
import app.render2.FilamentRenderer
import app.util2.AppLogger

// Renders the effects on top of the base media node
class MaskEffectNode(name: String, val effectRootDir:String) : PartTexture(name, 0, 0) {
    /**
     * Media frame at the current time; a dependency from construction and the pass-through source
     * when there are no effects.
     */
    val medianNode= MediaTextureNode(name +"_medianode")
    /**
     * Extra frame nodes before and after the current time, one per slot of the largest
     * preFrameCount or nextFrameCount; each is also a dependency.
     */
    val prevNodes=ArrayList<MediaTextureNode>()
    val nextNodes=ArrayList<MediaTextureNode>()

    init {
        addDependency(medianNode)
    }

    /**
     * These four setters flag EFFECT_BIT only on a real change and only when some effect needs
     * progress, so effects that ignore time are not re-rendered.
     */
    var currentFrame=0
        set(value) {
            if (field!=value){
                field=value
                if(needsProgress()){
                    setState(NodeStates.EFFECT_BIT)
                }
            }

        }
    var frameStep=0
        set(value) {
            if (field!=value){
                field=value
                if(needsProgress()){
                    setState(NodeStates.EFFECT_BIT)
                }
            }
        }
    var progress: Float=0f
        set(value) {
            if (field!=value){
                field=value
                if (needsProgress()){
                    setState(NodeStates.EFFECT_BIT)
                }
            }
        }
    var total:Float= 1f
        set(value) {
            if (field!=value){
                field=value
                if (needsProgress()){
                    setState(NodeStates.EFFECT_BIT)
                }
            }
        }

    /**
     * Replaced only through replaceEffects, which keeps the dependency list in step with it.
     */
    var effects:List<FilterNode> = ArrayList()
        private set
    private var renderData: LayerClip? =null
    /**
     * Time last passed to updateRenderData; a different time marks the texture as changed.
     */
    private var lastImageTime=0.0
    private val logEnabled=true

    /**
     * With no effects the media node's input is passed on and true is returned even if super did
     * not complete; otherwise false is returned until the dependencies are done.
     */
    @Throws(InterruptedException::class)
    override fun completeWait(roundId: Long): Boolean {
        val completed = super.completeWait(roundId)
        val renderer=sceneRender!! as FilamentRenderer;


        if (!hasEffects()){
           textureInput = medianNode.textureInput
            return true
        }
        var texture =renderer.layerManager.getIdTexture(id)
        if (!completed){
            return false
        }
        // Reuses the cached texture only when nothing changed; any change drops it and renders a
        // new one under the same id.
        if (texture!=null&&!this.isChanged()){
            if(logEnabled) {
                AppLogger.error(imagePureEffectName,"mask effect node is not changed,so return directly,id:${id}")
            }
            //image 源和贴图不变，可以直接复用

        }else{
            if(texture!=null){
                renderer.layerManager.removeIdTexture(id);
            }
            if(logEnabled){
                AppLogger.error(imagePureEffectName,"start to render mask effect:${id},found:${texture!=null},isAnyChanged:${this.isChanged()}")
            }
            // error throws, so a media frame with no size fails the round instead of rendering
            // into an empty target.
            if(width<=0||height<=0){
                error(name+ " width or height <= 0")
            }

            val effectRenderer=EffectFilterRenderer(this);
            effectRenderer.renderMask()
            texture=effectRenderer.color
            // Cached under id so a later round with no change takes the reuse branch above.
            renderer.layerManager.cacheIdTextureDefault(id, texture,this)
        }

        textureInput = TextureDrawParams(texture,false,BitmapTextures.defaultSampler(), matrix)
        return completed

    }

    override fun finishUse(whoUse: SceneNode?, roundId: Long,callDepFinish:Boolean): Boolean {
        val finished = super.finishUse(whoUse,roundId,callDepFinish)
        // The id texture is reported finished only once every owner has rendered, so a node shared
        // by several owners is not reported early.
        if(allOwnersRendered()){
            renderScene.onFinishUseIdTexture(id)
        }
        return finished
    }



    override fun prepare(
        owner: SceneNode?,
        roundId: Long,
        sceneRender: SceneHost,
        paras: Map<String, Any>
    ): Boolean {
        val prepared = super.prepare(owner, roundId, sceneRender, paras)
        // Checked after super.prepare; a node that never got a clip from updateEffects throws
        // here.
        if(renderData==null){
            error(name+ " one of the color or texture should be nonnull ")
        }
        return prepared
    }

    //查找所有effects最大的frameInterval即effectMaxLevel
    fun maxEffectLevel():Int{
        // Stays 0 for an empty list, giving every prev and next node an offset of 0.
        var effectMaxLevel=0
        for (effect in effects){
            if (effect.frameInterval>effectMaxLevel){
                effectMaxLevel=effect.frameInterval
            }
        }
        return effectMaxLevel
    }

    /**
     * Largest number of following frames any effect reads; this sizes nextNodes, as
     * maxPreFrameCount sizes prevNodes.
     */
    fun maxNextFrameCount():Int{
        var r=0
        for (effect in effects){
            if (effect.filterItem.nextFrameCount>r){
                r=effect.filterItem.nextFrameCount
            }
        }
        return r

    }
    fun maxPreFrameCount():Int{
        var r=0
        for (effect in effects){
            if (effect.filterItem.preFrameCount>r){
                r=effect.filterItem.preFrameCount
            }
        }
        return r
    }

    fun hasEffects():Boolean{
        return effects.size>0
    }

    /**
     * False for an empty list; true as soon as one effect needs progress.
     */
    fun needsProgress():Boolean{
        for (effect in effects) {
            if (effect.filterItem.needProgress) {
                return true
            }

        }
        return false
    }


    fun updateEffects(
        ef: List<FilterNode>,
        progress: Float,
        total:Float,
        rd: LayerClip?,
        currImageTime:Double,

    ) {
        // Effects must be replaced first, because the progress and total setters below consult
        // needsProgress on the current list.
        val replaced=replaceEffects(ef)

        if (replaced){
         //先处理prev,并且确保prevnodes不要太多，否则会多个dependencies
            val m=maxPreFrameCount()
            val n=maxNextFrameCount()
            // Trims from the end and drops each node's dependency, so the remaining nodes keep
            // their names and offsets; for example size 3 with m=1 removes nodes 2 and 1.
            if (prevNodes.size>m){
                while (prevNodes.size>m){
                    // remove the dependency node
                    removeDependency(prevNodes.last())
                    prevNodes.removeAt(prevNodes.size-1)
                }
            }else if (prevNodes.size<m){
                // Appends only the missing indices: size 1 with m=3 creates _prev_node_1 and
                // _prev_node_2.
                for (i in prevNodes.size until m ){
                    val node= MediaTextureNode(name + "_prev_node_${i}")
                    prevNodes.add(node)
                    addDependency(node)
                }
            }
            if (nextNodes.size>n){
                while (nextNodes.size>n){
                    // remove the dependency node
                    removeDependency(nextNodes.last())
                    nextNodes.removeAt(nextNodes.size-1)
                }
            }else if (nextNodes.size<n){
                for (i in nextNodes.size until n ){
                    val node= MediaTextureNode(name + "_next_node_${i}")
                    nextNodes.add(node)
                    addDependency(node)
                }
            }
        }

        this.progress=progress
        this.total=total

        updateRenderData(rd,currImageTime)

        //准备贴图渲染节点,最大需求的max frame step为
        if (rd!=null){
            // Node i, counting from 1, sits i*e0 frames away: with e0=2 and three prev nodes,
            // prevTime gets offsets 2, 4 and 6, and the times are rounded for setResource.
            val e0=maxEffectLevel()
            var i=1
            for (pn in prevNodes){
                val pt=rd.prevTime(i*e0,currImageTime)
                pn.setResource(rd.getResource().resource,Math.round(pt))
                i++
            }
            // Counter restarts so the first next node also uses offset e0.
            i=1
            for (pn in nextNodes){
                val pt=rd.nextTime(i*e0,currImageTime)
                pn.setResource(rd.getResource().resource,Math.round(pt))
                i++
            }
        }

    }

    fun replaceEffects(neweff: List<FilterNode>):Boolean {
        // Equal-sized lists are compared element by element with equals, and the first mismatch
        // swaps the whole list; two empty lists count as unchanged.
        if (effects.size == neweff.size){
            for (i in 0 until neweff.size){
                if (effects.get(i)!=neweff.get(i)){
                    removeDependencies(effects)

                    effects=neweff
                    addDependencies(neweff)
                    setState(NodeStates.EFFECT_BIT)
                    if (logEnabled){
                        AppLogger.error(imagePureEffectName,"effect is changed")
                    }
                    return true
                }
            }

        }else{
            // size not equal
            // clear the previous
            removeDependencies(effects)

            // Any size difference counts as a change: old dependencies go, new ones are added and
            // EFFECT_BIT is set.
            effects=neweff
            addDependencies(neweff)
            setState(NodeStates.EFFECT_BIT)
            if (logEnabled){
                AppLogger.error(imagePureEffectName,"effect is changed")
            }
            return true
        }
        // Every element matched, so updateEffects leaves the frame nodes as they are.
        return false
    }

    /**
     * A new time or a different clip sets TEXTURE_BIT; frame index and total frames are refreshed
     * through their setters, which may also flag EFFECT_BIT.
     */
    fun updateRenderData(rd: LayerClip?,t:Double) {
        var changed=lastImageTime!=t
        lastImageTime=t;
        if (renderData!=rd){
            renderData= rd
            changed=true;
        }
        if(renderData!=null){
            val rd=renderData!!;
            frameStep=rd.getTotalFrames()
            currentFrame=rd.timeToFrameIndex(t).toInt()
        }
        if(changed){
            setState( NodeStates.TEXTURE_BIT)
        }
        // The media node moves to t rounded to a whole number, and this node takes its size, which
        // completeWait needs to be positive.
        medianNode.setResource(rd!!.getResource().resource,Math.round(t))
        this.width = medianNode.width
        this.height = medianNode.height
    }
}
