/*
 * Renders a transition between two layers into a texture for one round. setTransition parses the
 * transition name into a spec and compiler when the name or effects root changes. It then sizes
 * the node and fills the two child texture nodes, registered as dependencies in init, with the
 * layers' renderables. completeWait reuses the id texture, or renders a new one from the
 * children's textures. It renders through the compiler when one exists, or otherwise through the
 * image_transition material. The result is cached under the node id until finishUse sees that
 * every owner has rendered.
 */
package app.render

import android.animation.TimeInterpolator
import animation.keyframe.SceneHost
import animation.keyframe.SceneSizeToken
import animation.keyframe.WorldCoordinates
import app.animation.timeline.ViewportMapper
import app.graph.MeshNode
import app.graph.NodeStates
import app.graph.SceneNode
import app.render2.BitmapTextures
import app.render2.FilamentRenderer
import app.render2.TextureSlot
import app.transition.TransitionCompiler
import com.airbnb.lottie.model.layer.BaseLayer
import com.google.android.filament.EntityManager
import com.google.android.filament.Texture
import layout.ae.transitions.TransitionPlanner
import layout.ae.transitions.TransitionSpec

class TransitionNode(name: String) : PartTexture(name, 0, 0) {
    /**
     * Last catalog name seen; setTransition compares against it to avoid reparsing an unchanged
     * transition.
     */
    var transitionName: String? = null
    /**
     * Null when the name is null or does not parse; completeWait then takes the built-in material
     * path.
     */
    var transitionEffect: TransitionCompiler? = null
    /**
     * Taken from the parsed spec; renderFromTo requires it to be non-null whenever
     * transitionEffect is set.
     */
    var interpolator: TimeInterpolator? = null
    private val fromLayer: SceneTextureNode2 = SceneTextureNode2(name + "_from", 0, 0)
    private val toLayer: SceneTextureNode2 = SceneTextureNode2(name + "_to", 0, 0)
    /**
     * Both start at -1, so the first updateLayers normally sees a difference and raises
     * TEXTURE_BIT.
     */
    var effectIndex = -1
    var progress = -1f
    var effectsRoot: String = ""

    init {
        // completeWait reads both children's textureInput, so both must have produced a texture
        // before this node renders.
        addDependency(fromLayer)
        addDependency(toLayer)
    }

    override fun completeWait(roundId: Long): Boolean {
        if (!super.completeWait(roundId)) {
            return false
        }

        var idTexture = renderScene.getIdTexture(id)
        // Reuses the texture cached under this id unless the base class reports a change; a stale
        // texture is removed before a new one is rendered.
        if (idTexture != null && !isChanged()) {
            // use old texture
        } else {
            if (idTexture != null) {
                renderScene.removeIdTexture(id)
            }
            val render = sceneRender as FilamentRenderer
            val viewport = ViewportMapper(width, height)
            val effect = transitionEffect
            if (effect != null) {
                // Borrows a scene host sized to the node, renders through the compiler on it and
                // releases it when use returns; the result must be non-null.
                idTexture = renderScene.obtainLease(
                    viewport, SceneSizeToken(width, height)
                ).use { host: SceneHost ->
                    renderFromTo(
                        effect, this@TransitionNode, host
                    )
                }!!
            } else {
                // Fallback when no spec was parsed: a renderable using the image_transition.eff
                // material, fed the two child textures, progress and effect index.
                val entity = renderScene.createNamedMaterialRenderable(
                    "image_transition.eff", viewport
                )
                try {
                    entity.first.setParameter(
                        "fromTex", fromLayer.textureInput!!.texture, BitmapTextures.defaultSampler()
                    )
                    entity.first.setParameter(
                        "toTex", toLayer.textureInput!!.texture, BitmapTextures.defaultSampler()
                    )
                    entity.first.setParameter("progress", progress)
                    entity.first.setParameter("effect", effectIndex)

                    val sceneView = OffscreenSceneView(
                        render, name, viewport, listOf(entity.second)
                    )
                    // Renders offscreen once, and the view's texture becomes this round's result.
                    sceneView.render()
                    idTexture = sceneView.texture
                } finally {
                    // The renderable's entity and material instance are destroyed even if
                    // rendering throws; only the texture read from the view is kept.
                    renderScene.engine.destroyEntity(entity.second)
                    EntityManager.get().destroy(entity.second)
                    renderScene.engine.destroyMaterialInstance(entity.first)
                }
            }
            // The new texture is cached under id; finishUse releases it once all owners have
            // rendered.
            renderScene.cacheIdTextureMedium(
                id, idTexture!!, this@TransitionNode
            )
        }

        // Bound on both paths, so a reused texture is still the input for this round.
        textureInput = TextureDrawParams(
                idTexture,
                false,
                selectSampler(),
                matrix,
                true
            )
        return true
    }

    /**
     * Releases the cached id texture only once every owner has rendered, while still returning the
     * base class's decision on destruction.
     */
    override fun finishUse(whoUse: SceneNode?, roundId: Long, callDepFinish: Boolean): Boolean {
        val needDestroy = super.finishUse(whoUse, roundId, callDepFinish)
        if (allOwnersRendered()) {
            renderScene.onFinishUseIdTexture(id)
        }
        return needDestroy
    }

    /**
     * Always reports dirty, whatever the stored state.
     */
    override val isDirty: Boolean
        get() = true

    /**
     * Takes the world's size, truncated to Int, as the node size; for example, 1080.7 by 1920.0
     * gives 1080x1920. A change in size, effect or progress raises TEXTURE_BIT, and both child
     * layers are refilled on every call.
     */
    private fun updateLayers(
        source: BaseLayer,
        target: BaseLayer,
        world: WorldCoordinates,
        effect: Int,
        progress: Float
    ) {
        val effectWidth = world.getWidth().toInt()
        val effectHeight = world.getHeight().toInt()
        if (width != effectWidth || height != effectHeight || this.effectIndex != effect || this.progress != progress) {
            width = effectWidth
            height = effectHeight
            this.effectIndex = effect
            this.progress = progress
            setState(NodeStates.TEXTURE_BIT)
        }
        prepareLayer(
            effectWidth,
            effectHeight,
            world,
            source,
            this.fromLayer
        )
        prepareLayer(effectWidth, effectHeight, world, target, this.toLayer)
    }

    fun setTransition(
        source: BaseLayer,
        target: BaseLayer,
        world: WorldCoordinates,
        link: TransitionPlanner.Transition,
        progress: Float,
        effectsRoot: String
    ) {
        // catalog may be null; a null catalog gives no spec and clears transitionEffect.
        val transName = link.catalog
        // Reparses only when the name or effects root changes; otherwise the compiler and
        // interpolator are kept and only the layers and progress are updated.
        if (this.transitionName != transName || this.effectsRoot != effectsRoot) {
            this.transitionName = transName
            this.effectsRoot = effectsRoot
            val spec = transName?.let { TransitionSpec.parse(it) }
            if (spec == null) {
                this.transitionEffect = null
            } else {
                var files = spec.item

                transitionEffect = TransitionCompiler(files, spec.uniformValues, effectsRoot)
            }
            // Null whenever the spec is null or carries no interpolator.
            interpolator = spec?.interpolator?.interpolator
            setState(NodeStates.TEXTURE_BIT)
        }
        updateLayers(source, target, world, link.effect, progress)
    }

    companion object {
        /**
         * Gives the child node the transition's size and replaces its scene entities with the
         * renderables that the layer collects for this world.
         */
        private fun prepareLayer(
            effectWidth: Int,
            effectHeight: Int,
            world: WorldCoordinates,
            layer: BaseLayer,
            contentNode: SceneTextureNode2
        ) {
            contentNode.width = effectWidth
            contentNode.height = effectHeight
            val list: MutableList<MeshNode> = mutableListOf()
            layer.collectRenderables(world, list)
            contentNode.sceneTree.setEntities(list)
        }

        /**
         * Passes the children's textures to the compiler as the from and to slots, with progress
         * first mapped through the interpolator; the value from get() is cast to a Filament
         * Texture.
         */
        private fun renderFromTo(
            transitionEffect: TransitionCompiler,
            transitionNode: TransitionNode,
            renderScene: SceneHost
        ): Texture {
            val fromSlot = TextureSlot(
                fitexture = transitionNode.fromLayer.textureInput!!.texture,
            )
            val toSlot = TextureSlot(
                fitexture = transitionNode.toLayer.textureInput!!.texture,
            )
            val texture = transitionEffect.renderTransition(
                renderScene,
                fromSlot,
                toSlot,
                transitionNode.interpolator!!.getInterpolation(transitionNode.progress)
            ).get() as Texture
            return texture
        }
    }
}
