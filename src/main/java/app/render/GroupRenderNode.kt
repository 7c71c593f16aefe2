/*
 * Turns this node's entity groups into one texture sized to the requested width and height, and
 * caches it in renderScene under this node's id. setSize reuses the cached texture when nothing
 * changed, and otherwise calls renderLayers. renderLayers walks the entities in runs that share a
 * group. It renders each run with renderNodes, joins pairs through blendWithNext (matte) or
 * blendWithOld (edit material), and flattens stacks with compositeAndDestroy. The helpers
 * dereference sceneSize with !!, so setSize must run first. Each helper destroys its intermediate
 * textures, entities and material instances, so only the returned texture survives.
 */
package app.render

import android.text.TextUtils
import analytics.PerfRegistry
import analytics.PerfStat
import animation.keyframe.SceneHost
import animation.keyframe.WorldCoordinates
import app.animation.timeline.ViewportMapper
import app.graph.MeshNode
import app.graph.SceneNode
import app.graph.ViewNode
import app.render2.BitmapTextures
import app.render2.FilamentRenderer
import app.render2.RenderConfig
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.GlobalFlags
import app.util2.ListUtils
import com.google.android.filament.EntityManager
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Texture
import java.lang.ref.WeakReference
import layout.animation.nodes.filament.FiGlbEntitiesNode
import layout.maker.gifedit.services.ImageEditState

/**
 * 分组场景渲染节点：支持按蒙版/覆盖分组渲染并合成。
 */
class GroupRenderNode(
    private val rootTree: Boolean,
    name: String,
    var hasDepth: Boolean
) : ViewNode(name) {
    /**
     * 最近一次渲染结果的纹理
     */
    var cachedTexture: WeakReference<Texture>? = null
    /**
     * Rebuilt in setSize only when the size changes. blendWithNext, blendWithOld,
     * compositeAndDestroy and wrapTexture throw if it is still null, while applyGlint returns its
     * input untouched in that case.
     */
    private var sceneSize: WorldCoordinates? = null

    /**
     * Filled by setEntities with one entry per entity, in entity order, so it holds the same
     * GroupLayer more than once when several entities share it.
     */
    private var groups = ArrayList<GroupLayer>()

    /**
     * 完成使用后尝试释放相关纹理。
     */
    override fun finishUse(whoUse: app.graph.SceneNode?, roundId: Long, callDepFinish: Boolean): Boolean {
        // The super call runs first so its round bookkeeping is updated before allOwnersRendered
        // is checked.
        val ret = super.finishUse(whoUse, roundId, callDepFinish)

        //need to release it
        if (allOwnersRendered()) {
            // Once allOwnersRendered reports true, the texture cached under this id is handed back
            // to renderScene.
            renderScene.onFinishUseIdTexture(id)
        }

        return ret
    }

    /**
     * 设置尺寸并执行分组渲染。
     */
    override fun setSize(roundId: Long, width: Int, height: Int, sceneRender: SceneHost) {
        // The base class records the new size first, because renderNodes later reads width and
        // height from it.
        super.setSize(roundId, width, height, sceneRender)

        // The finally block lets every dependency finish its use for this round, whether the cache
        // hit returns early or rendering throws.
        try {
            //先尝试从缓存中取得
            run {
                val cache = renderScene.getIdTexture(id)
                // A cached texture is reused only when this node reports no change. A size
                // mismatch falls through to a full re-render.
                if (cache != null && !isChanged()) { //not changed
                    if (GlobalFlags.enabled) {
                        AppLogger.error(SceneTextures.sceneName, "scene:$name is not changed")
                    }
                    // The level-0 size must match exactly. For example, a cached 1080x1920 texture
                    // is rejected for a 720x1280 request.
                    if (cache.getWidth(0) == width && cache.getHeight(0) == height) {
                        if (GlobalFlags.enabled) {
                            AppLogger.error(
                                SceneTextures.sceneName,
                                "find cached texture ,so return directly"
                            )
                        }
                        cachedTexture = WeakReference(cache)
                        // This returns from setSize itself, because run is inline, so no re-render
                        // or re-caching happens; the finally block still runs.
                        return
                    } else {
                        //need to recreate the size
                        AppLogger.error(
                            SceneTextures.sceneName,
                            "scene size changed,so we need to recreate texture"
                        )
                        // The weak reference is cleared here, and cacheIdTextureHigh below stores
                        // the new texture under the same id.
                        cachedTexture = null
                    }

                    if (GlobalFlags.enabled) {
                        AppLogger.error(
                            SceneTextures.sceneName,
                            "failed to find texture,so render it again"
                        )
                    }
                } else {
                    if (GlobalFlags.enabled) {
                        AppLogger.error(SceneTextures.sceneName, "scene is changed,so render it again")
                    }
                }
            }

            //create camera infos
            if (sceneSize == null || width != sceneSize!!.getWidth().toInt() || height != sceneSize!!.getHeight().toInt()) {
                // The mapper is rebuilt only when it is missing or its size, truncated to Int,
                // differs from the requested one.
                sceneSize = ViewportMapper(width, height)
            }

            val tex = renderLayers(width, height, sceneRender)
            // Only a weak reference is kept here; the strong hold is the renderScene cache entry
            // written next.
            cachedTexture = WeakReference(tex)

            //ok,cache this texture
            renderScene.cacheIdTextureHigh(id, tex, this)
        } finally {
            //finish use of all dependencies
            for (dep in dependencies) {
                // Passing true for callDepFinish lets each dependency propagate the finish
                // further.
                dep.finishUse(this, roundId, true)
            }
        }
    }

    /**
     * 设置分组实体并收集 GroupLayer 依赖。
     */
    override fun setEntities(entityNode: List<app.graph.MeshNode>) {
        // The old group dependencies are removed before the list is cleared, so the dependency set
        // ends up matching only the new entities.
        super.setEntities(entityNode)

        for (group in groups) {
            removeDependency(group)
        }

        groups.clear()

        for (node in entityNode) {
            // Every entity must be a RenderEntityGroup, or this cast throws ClassCastException.
            val rnode = node as RenderEntityGroup

            // A dependency is added once per entity, so a group shared by several entities is
            // added several times.
            addDependency(rnode.group)
            groups.add(rnode.group)
        }
    }

    /**
     * Maps a comma-joined id key to the distinct posture bit lists seen for it; renderNodes caps
     * each set at 1000 entries.
     */
    private val poseCache = HashMap<String, HashSet<List<Int>>>()
    /**
     * Counts renderNodes calls per id key and sets how often the pose probe logs.
     */
    private val poseCallCount = HashMap<String, Int>()

    companion object {
        @JvmField
        val groupTotalStat: PerfStat = PerfStat("group_total")
        @JvmField
        val groupChangedStat: PerfStat = PerfStat("group_changed")

        @JvmStatic
        private fun toIdString(it: RenderEntityGroup) = "${it.id}"
    }

    /**
     * 应用辉光等后处理效果。
     */
    private fun applyGlint(original: Texture, is3d: Boolean, sceneRender: FilamentRenderer): Texture {
        var inputTexture = original
        // The input comes back unchanged, and is not destroyed, when is3d is false or
        // shouldUseGlint says no.
        if (!is3d || !shouldUseGlint()) {
            return inputTexture
        }

        val cameraInfo = sceneSize ?: return inputTexture

        val w = cameraInfo.getWidth()
        val h = cameraInfo.getHeight()
        // The smaller side scales the pixel-based widths. For 1080x1920, dimension is 1080 and the
        // default glint width is 0.05*1080 = 54 px, with a floor of 1.
        val dimension = Math.min(w, h)
        // Each RenderConfig value falls back to a default at or below its sentinel. For example, a
        // negative gammaOverride yields 0.85.
        val gamma = if (RenderConfig.gammaOverride >= 0f) RenderConfig.gammaOverride else 0.85f
        val exposure = if (RenderConfig.exposureBias >= 0f) RenderConfig.exposureBias else 0.60f
        val glintWidth = if (RenderConfig.glintWidth > 0f) RenderConfig.glintWidth else 0.05f
        // Samples are capped at 8 and default to 4 when the map size is not positive. For example,
        // 12 becomes 8 and 0 becomes 4.
        val shadowSamples =
            if (RenderConfig.shadowMapSize > 0) Math.min(RenderConfig.shadowMapSize, 8) else 4
        // A NaN value selects 45 degrees, which glintParams passes as radians, about 0.785.
        val lightTilt = if (!RenderConfig.fogDistance.isNaN()) RenderConfig.fogDistance else 45.0f
        val hazeStrength = if (RenderConfig.fogStart >= 0f) RenderConfig.fogStart else 0.35f
        val hazeFalloff = if (RenderConfig.fogEnd > 0f) RenderConfig.fogEnd else 0.010f

        val glintRenderable = renderScene.createNamedMaterialRenderable("glint.eff", cameraInfo)
        val glintMaterial = glintRenderable.first
        glintMaterial.setParameter(
            "color", inputTexture, BitmapTextures.defaultSampler()
        )
        // texelSize packs the reciprocal size and the full size. At 1080x1920 that is (1/1080,
        // 1/1920, 1080, 1920).
        glintMaterial.setParameter("texelSize", 1f / w, 1f / h, w.toFloat(), h.toFloat())

        glintMaterial.setParameter(
            "glintParams",
            gamma,
            exposure,
            Math.max(glintWidth * dimension, 1f),
            Math.toRadians(lightTilt.toDouble()).toFloat()
        )

        // Haze falloff is scaled by dimension like the glint width. The default 0.010 at 1080
        // gives 10.8 px.
        glintMaterial.setParameter(
            "hazeParams",
            hazeStrength,
            Math.max(hazeFalloff * dimension, 1f),
            shadowSamples.toFloat(),
            0.0f
        )

        val glintScene =
            OffscreenSceneView(sceneRender, "glint", cameraInfo, ListUtils.listOf(glintRenderable.second))
        glintScene.render()

        // 不再需要原始输入纹理，后处理完成后直接释放
        destroyTextures(ListUtils.listOf(inputTexture))
        // The pass entity and material are freed only after render(). Because the input was
        // destroyed just above, callers must use only the returned texture.
        releasePass(glintRenderable)

        inputTexture = glintScene.texture

        return inputTexture
    }

    /**
     * 用蒙版材质混合当前节点与下一组节点。
     */
    fun blendWithNext(
        curNodes: List<RenderEntityGroup>,
        nextNodes: List<RenderEntityGroup>,
        sceneRender: FilamentRenderer
    ): Texture {
        if (GlobalFlags.enabled) {
            AppLogger.error(SceneTextures.sceneName, "has blend next")
        }

        // Both runs are rendered fully, each with its own glint step, before they are combined.
        val curTexture: Texture = renderNodes(curNodes, sceneRender)
        val nextTexture: Texture = renderNodes(nextNodes, sceneRender)

        val blender = renderScene.createNamedMaterialRenderable("matte.eff", sceneSize!!)
        val blendMaterial = blender.first
        // The matte mode comes from the first current node's group, so curNodes must not be empty.
        blendMaterial.setParameter("matteMode", curNodes[0].group.renderLayer.matteMode)
        blendMaterial.setParameter(
            "maincolor", curTexture, BitmapTextures.defaultSampler()
        )
        blendMaterial.setParameter(
            "curcolor", nextTexture, BitmapTextures.defaultSampler()
        )

        val offscreenScene =
            OffscreenSceneView(sceneRender, "blendNext", sceneSize!!, ListUtils.listOf(blender.second))
        offscreenScene.render()

        //only result texture is left
        destroyTextures(ListUtils.listOf(curTexture, nextTexture))
        // Only the blended output survives; both input textures and the pass resources are gone.
        releasePass(blender)

        return offscreenScene.texture
    }

    /**
     * 用分组的编辑材质将当前纹理与已合成纹理混合。
     */
    fun blendWithOld(
        curGroup: GroupLayer,
        oldTexture: Texture,
        curTexture: Texture,
        sceneRender: FilamentRenderer
    ): Texture {
        if (GlobalFlags.enabled) {
            AppLogger.error(SceneTextures.sceneName, "has blend old")
        }

        // The group must carry an editState, because its material file name selects the blend
        // shader.
        val blender =
            renderScene.createNamedMaterialRenderable(curGroup.editState!!.filamentFileName, sceneSize!!)
        val materialInstance = blender.first
        // 将编辑参数注入材质
        applyEditParameters(curGroup.editState!!, materialInstance)

        // The already composited stack is the base "maincolor" and the new run is "curcolor"; the
        // caller destroys both afterward.
        materialInstance.setParameter(
            "maincolor", oldTexture, BitmapTextures.defaultSampler()
        )
        materialInstance.setParameter(
            "curcolor", curTexture, BitmapTextures.defaultSampler()
        )

        val scene = OffscreenSceneView(sceneRender, "blendOld", sceneSize!!, ListUtils.listOf(blender.second))
        scene.render()

        // 输入纹理由外层负责销毁，这里不提前销毁
        releasePass(blender)

        return scene.texture
    }

    /**
     * 合成所有待处理纹理并销毁中间资源。
     */
    fun compositeAndDestroy(textures: MutableList<Texture>, sceneRender: FilamentRenderer): Texture {
        // An empty list is a caller error, because renderLayers always pushes at least one texture
        // before compositing.
        if (textures.size <= 0) {
            throw IllegalStateException("pending size is 0")
        }
        // 单层直接返回，无需合成
        if (textures.size == 1) {
            // A single texture is passed through without a render pass. The list is still cleared
            // so callers can assert it is empty.
            val result = textures[0]
            textures.clear() // 外部已管理该纹理
            return result
        }

        if (GlobalFlags.enabled) {
            AppLogger.error(SceneTextures.sceneName, "composite layers,size:${textures.size}")
        }

        val renderableIds = ArrayList<Int>()

        // 创建材质并按 blendOrder 递增渲染（底层在前，顶层在后）
        val matteMaterials = ArrayList<Pair<MaterialInstance, Int>>()

        val engine = sceneRender.engine

        var blendOrder = 0
        // Each texture becomes a full-size quad, and blendOrder rises in list order. Three
        // textures get orders 0, 10 and 20, so the first is drawn at the bottom.
        for (texture in textures) {
            val renderable = wrapTexture(texture, sceneRender)
            // 设置 blendOrder 控制渲染顺序，图元索引为 0
            engine.renderableManager.setBlendOrderAt(
                engine.renderableManager.getInstance(renderable.second), 0, blendOrder
            )

            matteMaterials.add(renderable)

            renderableIds.add(renderable.second)
            blendOrder += 10 // 递增 blendOrder，图层越往上 order 越大
        }

        // All quads are drawn in one offscreen pass into a single new texture.
        val offscreenScene = OffscreenSceneView(sceneRender, "compositeAndDestroy", sceneSize!!, renderableIds)
        offscreenScene.render()

        //only result texture is left
        destroyTextures(textures)
        textures.clear() //clear it

        //release other temp resources
        for (matte in matteMaterials) {
            engine.destroyEntity(matte.second)
            EntityManager.get().destroy(matte.second)
            engine.destroyMaterialInstance(matte.first)
        }

        return offscreenScene.texture
    }

    /**
     * 分层渲染并合成最终纹理
     */
    fun renderLayers(
        width: Int, height: Int, sceneRender: SceneHost
    ): Texture {
        //1.if is pure 2d or 3d,render directly
        if (isUniformGroup && canDrawDirectly()) {
            if (GlobalFlags.enabled) {
                AppLogger.error(
                    SceneTextures.sceneName,
                    "draw directly for pure 2d or 3d and no blend or matte"
                )
            }

            // In the fast path, groups share one enabled flag and need no mask, blend or dirty
            // handling, so one target renders every entity. Glint then applies only if every group
            // is enabled.
            val target = SceneRenderTarget(this, sceneRender as FilamentRenderer, width, height)
            target.renderFrame()

            return applyGlint(target.colorTexture, allGroupsFlagged(), sceneRender)
        }

        //2.check if need to blend with next and update index
        val renderLayers = ArrayList<Texture>()
        // curNodes buffers consecutive runs that can be drawn together in one renderNodes pass.
        var curNodes = ArrayList<RenderEntityGroup>()
        var index = 0
        index = collectGroup(index, curNodes)
        var curParentGroup: GroupLayer? = if (curNodes.size > 0) curNodes[0].group else null
        // If the first run's group is visible and more entities follow, it is matte-blended with
        // the next run at once.
        if (curParentGroup != null && curParentGroup.visible && index < entities.size) {
            val nextNodes = ArrayList<RenderEntityGroup>()
            index = collectGroup(index, nextNodes)

            if (nextNodes.size <= 0) {
                throw IllegalStateException("nextnodes is empty")
            }

            //blend with next and add the index
            renderLayers.add(blendWithNext(curNodes, nextNodes, sceneRender as FilamentRenderer))

            // Both runs are consumed, so the buffer starts empty and preGroup is null on the first
            // loop pass.
            curNodes.clear()
        }

        while (index < entities.size) {
            if (GlobalFlags.enabled) {
                if (index % 10 == 0) AppLogger.error(
                    SceneTextures.sceneName,
                    "pendingTexture:" + renderLayers.size + " nodes size:" + curNodes.size + ",entityNode:" + entities.size + ",i:" + index
                )
            }
            // preGroup is the group at the head of the buffer, or null when the buffer was just
            // flushed.
            val preGroup: GroupLayer? = if (curNodes.size > 0) curNodes[0].group else null

            val nextNodes = ArrayList<RenderEntityGroup>()
            index = collectGroup(index, nextNodes)

            // An empty run means collectGroup reached the end.
            if (nextNodes.size < 1) {
                break
            }

            curParentGroup = nextNodes[0].group
            // The new run's group may not equal the buffer's head group; this throws when it does.
            if (curParentGroup == preGroup) {
                throw IllegalStateException("group is wrong")
            }

            //matte with the following group unless it is the last one
            val blendWithNext = (curParentGroup.visible && index < entities.size)

            //need to check if need to mask
            if ((preGroup != null && (curParentGroup.enabled != preGroup.enabled) || (preGroup != null && preGroup.dirty || curParentGroup.dirty) || curParentGroup.hasMask || blendWithNext)) {
                if (curParentGroup.hasMask) {
                    if (curNodes.size > 0) {
                        // The buffer is flushed first so that it becomes part of the base the mask
                        // is applied over.
                        renderLayers.add(renderNodes(curNodes, sceneRender as FilamentRenderer))
                        curNodes.clear()
                    }

                    // A masked group needs at least one layer beneath it.
                    if (renderLayers.size <= 0) {
                        throw IllegalStateException("pending textures is 0")
                    }

                    //与其他纹理融合在一起后，需要和当前这个进行反向融合
                    val oldTexture: Texture = compositeAndDestroy(
                        renderLayers, sceneRender as FilamentRenderer
                    )

                    // compositeAndDestroy always empties the list; the check guards that rule.
                    if (renderLayers.size != 0) {
                        throw IllegalStateException("pending is not 0")
                    }

                    //blend with old，old is the base，cur is top
                    if (nextNodes.size <= 0) {
                        throw IllegalStateException("curnodes is 0 for blendold")
                    }

                    val curTexture: Texture = renderNodes(nextNodes, sceneRender)
                    // Both inputs are kept so they can be destroyed after blendWithOld, which
                    // leaves them alive. If the stack held a single texture, oldTexture is that
                    // same texture.
                    val textures = arrayOf(curTexture, oldTexture)

                    renderLayers.add(
                        blendWithOld(
                            curParentGroup,
                            oldTexture,
                            curTexture,
                            sceneRender
                        )
                    )
                    //release both input textures
                    destroyTextures(ListUtils.listOf(*textures))
                } else if (blendWithNext) {
                    //do merge,check next texture
                    val futureNodes = ArrayList<RenderEntityGroup>() //future nodes

                    // A third run is consumed as the matte partner, so index moves past both runs.
                    index = collectGroup(index, futureNodes)
                    if (futureNodes.size <= 0) {
                        throw IllegalStateException("nextnodes size < 0 for matte")
                    }

                    // The buffer is flushed before the blended pair so the stack keeps
                    // bottom-to-top order.
                    if (curNodes.size > 0) {
                        renderLayers.add(renderNodes(curNodes, sceneRender as FilamentRenderer))
                        curNodes.clear()
                    }

                    renderLayers.add(blendWithNext(nextNodes, futureNodes, sceneRender as FilamentRenderer))

                    // When the stack grows past maxPending (a sixth texture), it collapses into
                    // one texture that stays at the bottom.
                    if (renderLayers.size > maxPending) {
                        //blend texture
                        val result = compositeAndDestroy(
                            renderLayers, sceneRender
                        )

                        if (renderLayers.size != 0) {
                            throw IllegalStateException("pending is not 0")
                        }

                        renderLayers.add(result)
                    }
                } else {
                    //it's time to render all render meshes
                    if (curNodes.size > 0) {
                        // The buffer is flushed, and the new run then starts a fresh buffer.
                        renderLayers.add(renderNodes(curNodes, sceneRender as FilamentRenderer))
                        curNodes.clear()
                    }
                    curNodes.addAll(nextNodes)

                    if (renderLayers.size > maxPending) {
                        if (GlobalFlags.enabled) {
                            AppLogger.error(
                                SceneTextures.sceneName,
                                "composite textures on size:" + renderLayers.size + " > maxsize:" + maxPending
                            )
                        }

                        val result = compositeAndDestroy(renderLayers, sceneRender as FilamentRenderer)

                        if (renderLayers.size != 0) {
                            throw IllegalStateException("pending is not 0")
                        }
                        renderLayers.add(result)
                    }
                }
            } else {
                // Runs that need no separate handling are merged into the buffer and drawn with it
                // later.
                curNodes.addAll(nextNodes)
            }
        }

        //the last nodes
        if (curNodes.size > 0) {
            // Whatever is still buffered at the end is rendered as the top layer.
            renderLayers.add(renderNodes(curNodes, sceneRender as FilamentRenderer))
            curNodes.clear()
        }

        // The final composite throws if no layer was produced.
        return compositeAndDestroy(renderLayers, sceneRender as FilamentRenderer)
    }


    /**
     * 释放编码材质与 Entity
     */
    fun releasePass(renderable: Pair<MaterialInstance, Int>) {
        // The entity is removed from the engine before its id is freed, and the material instance
        // is destroyed last.
        renderScene.engine.destroyEntity(renderable.second)
        EntityManager.get().destroy(renderable.second)
        renderScene.engine.destroyMaterialInstance(renderable.first)
    }

    /**
     * 销毁指定纹理
     */
    fun destroyTextures(textures: List<Texture>) {
        for (texture in textures) {
            // Each texture is destroyed through renderScene's engine; callers must not use these
            // textures afterward.
            renderScene.engine.destroyTexture(texture)
        }
    }

    /**
     * 将纹理封装为可渲染实体
     */
    fun wrapTexture(texture: Texture, sceneRender: FilamentRenderer): Pair<MaterialInstance, Int> {
        // The quad matches sceneSize. The caller owns the returned material instance and entity id
        // and must destroy both.
        return renderScene.createTexturedRenderable(texture, sceneSize!!)
    }

    /**
     * This is the most stacked textures renderLayers keeps before collapsing them.
     */
    private val maxPending = 5

    /**
     * 收集同分组节点并返回下一个起点。
     */
    fun collectGroup(i: Int, curNodes: MutableList<RenderEntityGroup>): Int {
        // At the end nothing is added and i comes back unchanged, which callers read as an empty
        // run.
        if (i >= entities.size) {
            AppLogger.error(SceneTextures.sceneName, "reach the end")
            return i
        }

        val node = entities[i] as RenderEntityGroup
        curNodes.add(node)

        val curGroup = node.group

        var index = i + 1
        // The run extends while entities share the group. For groups A, A, B starting at 0, two
        // nodes are added and 2 is returned.
        while (index < entities.size) {
            val nodeSame = entities[index] as RenderEntityGroup
            if (nodeSame.group != curGroup) {
                break
            }
            ++index
            curNodes.add(nodeSame)
        }

        return index
    }

    /**
     * 判断是否启用辉光。
     */
    private fun shouldUseGlint(): Boolean {
        // 水平翻转时不做辉光处理
        if (RenderConfig.flipX) return false
        // The result is true only when flipY is set and flipX is not; every other case returns
        // false.
        if (RenderConfig.flipY) return true

        if (active) return false

        return false
    }

    /**
     * 是否所有分组同为可见状态。
     */
    private val isUniformGroup: Boolean
        get() {
            // Despite the doc, this compares the enabled flags. An empty list counts as uniform,
            // and [true, true, false] does not.
            if (groups.size < 1) {
                return true
            }

            var preVisible = groups[0].enabled
            for (i in 1 until groups.size) {
                val group = groups[i]
                if (preVisible != group.enabled) {
                    return false
                }
                preVisible = group.enabled
            }

            return true
        }

    /**
     * 所有分组是否可见。
     */
    fun allGroupsFlagged(): Boolean {
        // With no groups this returns false, so the fast path then skips glint.
        if (groups.size < 1) {
            return false
        }
        for (group in groups) {
            if (!group.enabled) {
                return false
            }
        }

        return true
    }

    /**
     * 是否可直接渲染（无需合成）。
     */
    private fun canDrawDirectly(): Boolean {
        // A single group always qualifies. Otherwise any dirty group, a visible group before the
        // last, or a masked group after the first forces the layered path.
        if (groups.size <= 1) {
            return true
        }

        var index = 0
        for (group in groups) {
            if (group.dirty) {
                return false
            }

            if (group.visible) {
                if (index < groups.size - 1) {
                    return false
                }
            }

            if (group.hasMask) {
                if (index > 0) {
                    return false
                }
            }

            index++
        }

        return true
    }

    /**
     * 将一组节点渲染为纹理。
     */
    fun renderNodes(
        nodes: List<RenderEntityGroup>,
        sceneRender: FilamentRenderer
    ): Texture {
        // The nodes must not be empty; the first node's group decides enabled and glint for the
        // whole run.
        val curGroup = nodes[0].group

        // Track pose variation per GLB entities group keyed by the joined node ids
        if (PerfRegistry.enabled && curGroup.enabled) {
            if (nodes.all { it is FiGlbEntitiesNode }) {
                val groupKey =
                    nodes.joinToString(",", transform = { toIdString(it) })
                val postureValues = ArrayList<Int>()
                for (n in nodes) {
                    val posture = (n as FiGlbEntitiesNode).transform
                    // Raw float bits make equal postures compare exactly; a null transform records
                    // [0].
                    val list = posture?.map { v -> java.lang.Float.floatToRawIntBits(v) } ?: listOf(0)
                    postureValues.addAll(list)
                }
                val set = poseCache.getOrPut(groupKey) { HashSet<List<Int>>() }
                val calls = (poseCallCount[groupKey] ?: 0) + 1
                poseCallCount[groupKey] = calls
                if (set.size < 1000) {
                    set.add(postureValues)
                }
                // The probe logs on the first call and on every 100th call for a key.
                if (calls == 1 || calls % 100 == 0) {
                    AppLogger.error(
                        "PoseProbe",
                        "tree=${id} group=${groupKey} calls=${calls} unique=${set.size} values=${postureValues.size}"
                    )
                }
            }
        }

        val changed = nodes.any { it.isChanged() }
        // Global perf: count render calls and how many are due to change
        groupTotalStat.addSample(1)
        if (changed) groupChangedStat.addSample(1)
        // Both stats print at most once every 1800 samples (60*30).
        groupTotalStat.printEvery(60 * 30)
        groupChangedStat.printEvery(60 * 30)
        val camera = this.camera
        // One offscreen target draws only these nodes, using this node's camera, lights and size.
        val target = SceneRenderTarget(
            this,
            renderScene,
            curGroup.enabled,
            sceneRender,
            camera?.cameraInfo,
            nodes,
            this.lights,
            width,
            height
        )
        target.renderFrame()

        // The group's enabled flag is passed as is3d, so glint may apply per run.
        return applyGlint(target.colorTexture, curGroup.enabled, sceneRender)
    }


    /**
     * 把编辑参数注入 Filament 材质参数表。
     */
    fun applyEditParameters(editState: ImageEditState, materialInstance: MaterialInstance) {
        // Null or empty parameters leave the material untouched.
        val params = editState.parameters ?: return
        if (params.size <= 0) {
            return
        }

        for (entry in params.entries) {
            val key = entry.key
            val value = entry.value
            // Empty values and keys the edit state does not need are skipped. Unparsable values
            // are set to 0f.
            if (TextUtils.isEmpty(value)) {
                continue
            }

            if (!editState.needParameter(key)) {
                continue
            }
            materialInstance.setParameter(
                key, AppUtils.parseFloatOrDefault(value, 0f)
            )
        }
    }
}
