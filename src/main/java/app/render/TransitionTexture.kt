package app.render

import com.airbnb.lottie.model.layer.TransitionLayer
import com.airbnb.lottie.model.layer.TransitionNode
import com.google.android.filament.Texture
import com.elrirel.data.MySize
import animation.keyframe.SceneHost
import animation.keyframe.SceneSizeToken
import app.animation.timeline.TransitionLayerRender
import app.animation.timeline.ViewportMapper
import app.graph.NodeStates
import app.graph.SceneNode
import app.render2.TextureSlot

class TransitionTexture(val  renderLayer : TransitionLayerRender) : PartTexture(renderLayer.contentName+"_texture",0,0) {
	val mainTexture=SceneTextureNode2(renderLayer.contentName+"_maintexture",width,height)
	var nextTexture :SceneTextureNode2?=null
		set(value) {
			if (field!=value){
				field?.let { removeDependency(it) }
				field=value
				setState(NodeStates.TEXTURE_BIT)
				value?.let { addDependency(it) }
				dlogE(TAG,"next texture is changed")
			}
		}

	var transitionNode:TransitionNode?=null
		set(value) {
			if (field!=value){
				field=value
				dlogE(TAG,"transition node is changed")
				setState(NodeStates.TEXTURE_BIT)
			}
		}

	var transitionDpfNode:CacheKey2?=null
	set(value) {
		if (field!=value){
			field=value
			setState(NodeStates.TEXTURE_BIT)
			dlogE(TAG,"transition dpf node is changed")
		}
	}

	init {
		addDependency(mainTexture)
	}
	override fun completeWait(roundId: Long): Boolean {
		// The cached texture is looked up before super.completeWait runs, so the rebuild decision
		// below uses what was cached at entry.
		val oldptr= renderScene.getIdTexture(id)
		if (!super.completeWait(roundId))return false
		val finalTexture:com.google.android.filament.Texture
		// A rebuild happens when nothing is cached or this node changed; the stale cached texture
		// is dropped first so id never holds two textures.
		if (oldptr==null||isChanged()){
			if (oldptr!=null){
				renderScene.removeIdTexture(id)
			}
			val transitionNode= transitionNode!!
			// With no next texture there is nothing to blend, so the main texture's input is
			// passed through as is and no texture is cached under id.
			nextTexture?:run {
				textureInput = mainTexture.textureInput
				return true
			}
			dlogE(TAG,"need to recreate texture")
			// blend the main and next textures with the transition effect
			finalTexture=(renderScene.createLease(ViewportMapper(width, height))
				.use {
					val main= mainTexture.textureInput!!.texture
					val next =nextTexture!!.textureInput!!.texture
					val transitionEffect=transitionNode.createEffect()
					transitionEffect.setSources(
						TextureSlot(fitexture = main),
						TextureSlot(fitexture = next))
					val raw=transitionEffect.buildSource(it).get()
					raw as com.google.android.filament.Texture
				}!! as com.google.android.filament.Texture)
			// The blended result is cached under id so later rounds reuse it until the node
			// changes again.
			renderScene.cacheIdTextureMedium(id,finalTexture,this)
		}else{
			dlogE(TAG,"no need to recreate texture")
			finalTexture=oldptr
		}
		textureInput=TextureDrawParams(finalTexture,false,
			selectSampler(),matrix,true)
		return true
	}

	override fun finishUse(whoUse: SceneNode?, roundId: Long, callDepFinish: Boolean): Boolean {
		val ret= super.finishUse(whoUse, roundId, callDepFinish)
		// The cached texture is reported done only once every owner has rendered this round.
		if (allOwnersRendered()){
			renderScene.onFinishUseIdTexture(id)
		}
		return ret
	}

	override fun onPrepare(sceneRender: SceneHost, paras: Map<String, Any>) {
		super.onPrepare(sceneRender, paras)
		syncFromLayer()
	}
	fun syncFromLayer(){
		val tpLayer=renderLayer.layer as TransitionLayer
		val size=renderLayer.layer.getLayerSize()
		width = size.width
		height = size.height
		// The transition is chosen at the layer's current time (node times are relative to the
		// layer), so a layer without one there fails outright.
		val startTime=tpLayer.timeAtProgress(renderLayer.getProgress())
		val frame=tpLayer.getEffectTimeline().applyEffectsToTime(startTime)
		val transitionNode=tpLayer.findNodeAtTime(frame-tpLayer.getInPoint())
		transitionNode?:run {
			thrtEx("failed to find transitionnode")
		}
		this.transitionNode=transitionNode
		transitionDpfNode=transitionNode.cacheKey()
		mainTexture.width = width
		mainTexture.height = height
		val mainCanvasSize=MySize(width,height)
		updateLayerTexture(mainTexture,sceneRender!!,
			transitionNode.mainLayer.getRenderer(),mainCanvasSize)
		// A next texture exists only when the node has a next layer and an item and is transitioning;
		// otherwise it is cleared, which also removes its dependency.
		if (transitionNode.nextLayer!=null&&transitionNode.transitionItem()!=null&&transitionNode.isTransitioning()) {
			val nextLayer = transitionNode.nextLayer!!
			val nextTexture = nextTexture
			if (nextTexture == null) {
				this.nextTexture = SceneTextureNode2(renderLayer.contentName + "_maintexture", width, height)
			} else {
				nextTexture.width = width
				nextTexture.height = height
			}
			// Both textures are drawn at the main canvas size, so the blend inputs always match in
			// width and height.
			updateLayerTexture(this.nextTexture!!, sceneRender!!, nextLayer.getRenderer(), mainCanvasSize)
		}else{
			nextTexture=null
		}
	}
}
