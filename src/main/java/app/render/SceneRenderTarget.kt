/*
 * Builds a one-shot Filament render setup for a scene tree: a view, a scene, a colour texture and,
 * for 3D, a depth texture, all sized width x height. The init block tunes quality, bloom, ambient
 * occlusion and anti-aliasing from RenderConfig and GPU flags. renderFrame adds the entity and
 * light nodes to the scene, renders the view once and then calls destroy. So after renderFrame
 * only colorTexture remains usable, and its release is left to the caller. Shared PerfStat timers
 * in the companion record construction, render and destroy times.
 */
package app.render

import analytics.PerfRegistry
import analytics.PerfStat
import app.animation.timeline.ViewportMapper
import app.graph.CameraInfo
import app.graph.MeshNode
import app.graph.ParamNode
import app.graph.ViewNode
import app.pixelbuffer.PixelBuffer
import app.util2.AppLogger
import com.google.android.filament.Camera
import com.google.android.filament.RenderTarget
import com.google.android.filament.Texture
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.gson.Gson
import java.io.File
import app.render2.DiagnosticTracer
import app.render2.Filament3DManager
import app.render2.RenderConfig
import app.render2.RenderDebug
import app.render2.RenderPass
import app.render2.FilamentRenderer
import layout.animation.nodes.filament.FiGlbEntitiesNode

class SceneRenderTarget(
    private val sceneTree: ViewNode, private val manager: Filament3DManager,
    private val is3D: Boolean, private val sceneRenderImpl: FilamentRenderer, private val cameraInfo: CameraInfo?,
    private val entityNodes: List<MeshNode>, private val lightNodes: List<ParamNode>, val width: Int, val height: Int
) {
    /**
     * Taken before any engine object is created, so ctorTimer at the end of init covers the whole
     * setup.
     */
    private val createdAtMs: Long = System.currentTimeMillis()
    /**
     * The same mapper is passed to the camera and to every entity node in addEntities, so both use
     * the same viewport mapping.
     */
    private val viewportMapper = ViewportMapper(width, height)

    private val view = manager.engine.createView()
    private val scene = manager.engine.createScene()
    /**
     * destroy() does not release this texture, so it outlives the target and is what callers read
     * the rendered frame from.
     */
    val colorTexture: Texture
    /**
     * Null for 2D targets, which render colour only. destroy() skips it in that case.
     */
    private val depthTexture: Texture?
    private val renderTarget: RenderTarget


    private val camera: Camera

    init {
        scene.apply {
            skybox = manager.skybox
        }

        val format = colorFormat()
        view.apply {
            blendMode = View.BlendMode.TRANSLUCENT

            var rq = renderQuality
            // While RenderConfig.isActive() is true, the HDR colour buffer drops to LOW and
            // colorFormat() also falls back to RGBA8.
            rq.hdrColorBuffer = if (RenderConfig.isActive()) View.QualityLevel.LOW else View.QualityLevel.HIGH
            renderQuality = rq
        }
        colorTexture = SceneTextures.createTexture(manager.engine, width, height, format)
        if (is3D) {
            // Only a 32-bit depth buffer gives DEPTH32F. 24 bits and any other value both give
            // DEPTH24.
            val depthFormat =
                if (PixelBuffer.depthBits == 32) Texture.InternalFormat.DEPTH32F else if (PixelBuffer.depthBits == 24) Texture.InternalFormat.DEPTH24 else Texture.InternalFormat.DEPTH24
            depthTexture = Texture.Builder()
                .width(width)
                .height(height)
                .levels(1)
                .usage(Texture.Usage.DEPTH_ATTACHMENT)
                .format(depthFormat)
                .build(manager.engine)
            scene.indirectLight = sceneRenderImpl.createParams().indirectLight

            if (!PixelBuffer.isPowerVr) {
                var cv = view.ambientOcclusionOptions
                // Ambient occlusion is on exactly when TAA is off. On PowerVR devices these
                // options are left as the view had them.
                cv.enabled = if (RenderConfig.taaEnabled) false else true
                view.ambientOcclusionOptions = cv
            }
        } else depthTexture = null

        view.viewport = Viewport(0, 0, width, height)

        if (is3D) {
            view.setShadowingEnabled(!RenderConfig.ssaoEnabled)
            view.dithering = if (!sceneTree.enabled) View.Dithering.NONE else View.Dithering.TEMPORAL
            // Post-processing stays on unless the DOF flag is set or RenderDebug.activeMode is 12.
            // Bloom below also requires it.
            view.isPostProcessingEnabled = if (RenderConfig.dofEnabled) false else RenderDebug.activeMode != 12
            // Bloom values come from the overrides when they are in range. For example,
            // ambientOverride -1 gives strength 0.15, samplesOverride 0 gives 6 levels, and
            // fovOverride 5 gives highlight 1000.
            if (!RenderConfig.jitterEnabled && (sceneTree.active || RenderConfig.forceNoSync) &&
                view.isPostProcessingEnabled && !PixelBuffer.isPowerVr
            ) {
                var bo = view.bloomOptions
                bo.enabled = true
                bo.threshold = true
                bo.strength = if (RenderConfig.ambientOverride >= 0f) RenderConfig.ambientOverride else 0.15f
                bo.levels = if (RenderConfig.samplesOverride > 0) RenderConfig.samplesOverride else 6
                bo.highlight = if (RenderConfig.fovOverride >= 10f) RenderConfig.fovOverride else 1000f
                view.bloomOptions = bo
            } else if (view.bloomOptions.enabled) {
                var bo = view.bloomOptions
                bo.enabled = false
                view.bloomOptions = bo
            }

            // Every branch uses one sample. Only a visible tree without vsync on a non-Mali GPU
            // gets FXAA.
            if (!sceneTree.visible || RenderConfig.vsyncEnabled) {
                view.sampleCount = 1
                view.antiAliasing = View.AntiAliasing.NONE
            } else if (PixelBuffer.isMali) {
                view.antiAliasing = View.AntiAliasing.NONE
                view.sampleCount = 1
            } else {
                view.antiAliasing = View.AntiAliasing.FXAA
                view.sampleCount = 1
            }

            // A positive qualityLevel replaces the sample count chosen above. For example,
            // qualityLevel 4 gives 4 samples even on Mali.
            if (RenderConfig.qualityLevel > 0) {
                view.sampleCount = RenderConfig.qualityLevel
            }

            // The 3D target pairs the colour texture with the depth texture built above.
            renderTarget = RenderTarget.Builder()
                .texture(RenderTarget.AttachmentPoint.COLOR, colorTexture)
                .texture(RenderTarget.AttachmentPoint.DEPTH, depthTexture)
                .build(manager.engine)

            view.renderTarget = renderTarget
        } else {
            view.dithering = if (!sceneTree.enabled) View.Dithering.NONE else View.Dithering.TEMPORAL
            if (sceneTree.visible) {
                if (PixelBuffer.isMali) {
                    view.antiAliasing = View.AntiAliasing.NONE
                    view.sampleCount = 1
                } else {
                    view.antiAliasing = View.AntiAliasing.FXAA
                    view.sampleCount = 4
                }
            }
            // This runs after the branch above, so the 2D path always ends with no anti-aliasing,
            // whatever sceneTree.visible chose.
            view.antiAliasing = View.AntiAliasing.NONE
            // 2D targets never post-process and attach colour only, so no depth texture is needed.
            view.isPostProcessingEnabled = false

            //no need depth
            renderTarget = RenderTarget.Builder()
                .texture(RenderTarget.AttachmentPoint.COLOR, colorTexture)
                .build(manager.engine)
            view.renderTarget = renderTarget
        }

        view.colorGrading = manager.getDrateTec()
        // The camera is fetched with this target's viewport mapper. destroy() later passes it to
        // manager.onCameraAttached.
        camera = manager.getCamera(cameraInfo, viewportMapper)
        view.camera = camera

        view.scene = scene
        ctorTimer.addTime(System.currentTimeMillis() - createdAtMs)
    }

    /** Builds a target from the scene tree's own manager, camera and nodes. */
    constructor(sceneTree: GroupRenderNode, sceneRenderImpl: FilamentRenderer, width: Int, height: Int) : this(
        sceneTree = sceneTree,
        manager = sceneTree.renderScene,
        is3D = sceneTree.allGroupsFlagged(),
        sceneRenderImpl = sceneRenderImpl,
        cameraInfo = sceneTree.camera?.cameraInfo,
        entityNodes = sceneTree.entities,
        lightNodes = sceneTree.lights,
        width = width,
        height = height,
    )

    companion object {
        // These statistics live in the companion, so they accumulate across all targets rather
        // than per instance.
        val ctorTimer = PerfStat("str_ctor")
        val renderTimer = PerfStat("str_renderOneTime")
        val destroyTimer = PerfStat("str_destroy")
        val opaqueGlbDuplicatesTimer = PerfStat("opaque_glb_duplicates")
        // Shared by every instance and pre-incremented in renderFrame. Only 3D frames with
        // PerfRegistry enabled count, and samples 1, 101, 201 and so on are logged.
        var sampleCounter = 0

        // Builds a one-line summary for the diagnostic trace. The glb, asset and model fields
        // count only FiGlbEntitiesNode entries. Assets lists at most 8 file-name counts, and
        // models details at most the first 3 nodes.
        private fun describe(target: SceneRenderTarget): String {
            val entityCounts = target.entityNodes.filterIsInstance<FiGlbEntitiesNode>()
            return buildString {
                append("tree=").append(target.sceneTree.id)
                append(" size=").append(target.width).append('x').append(target.height)
                append(" format=").append(target.colorFormat())
                append(" depth=").append(target.depthTexture != null)
                append(" post=").append(target.view.isPostProcessingEnabled)
                append(" ssao=").append(target.view.ambientOcclusionOptions.enabled)
                append(" samples=").append(target.view.sampleCount)
                append(" nodes=").append(target.entityNodes.size)
                append(" glb=").append(entityCounts.size)
                append(" renderables=").append(target.scene.renderableCount)
                append(" lights=").append(target.scene.lightCount)
                append(" assets=").append(entityCounts.groupingBy { it.model.getResolvedPath()?.let(::File)?.name }.eachCount().entries.take(8))
                append(" projection=").append(target.camera.getProjectionMatrix(DoubleArray(16)).contentToString())
                append(" view=").append(target.camera.getViewMatrix(DoubleArray(16)).contentToString())
                append(" models=").append(entityCounts.take(3).joinToString { node ->
                    "id=${node.id},asset=${node.model.getResolvedPath()?.let(::File)?.name},entities=${node.entityIds.size},alpha=${node.lastOpacity},matrix=${node.transform?.contentToString()}"
                })
            }
        }
    }

    /**
     * Releases the depth texture, view, scene and render target, but not colorTexture. renderFrame
     * ends by calling this, so the view and scene are gone after one frame.
     */
    fun destroy() {
        manager.engine.apply {
            depthTexture?.let { destroyTexture(it) }
            destroyView(view)
            destroyScene(scene)
            destroyRenderTarget(renderTarget)

        }
        manager.onCameraAttached(camera)
    }

    /**
     * Recomputed on every call. It gives RGBA16F only when RenderConfig is inactive and the engine
     * supports that format, otherwise RGBA8. renderFrame uses it again to tell RenderPass whether
     * the target is half-float.
     */
    fun colorFormat(): Texture.InternalFormat {
        return if (!RenderConfig.isActive() && Texture.isTextureFormatSupported(manager.engine, Texture.InternalFormat.RGBA16F)) Texture.InternalFormat.RGBA16F else Texture.InternalFormat.RGBA8
    }


    fun renderFrame() {
        // Entities and lights must be in the scene before renderView, because the scene is
        // destroyed right after rendering.
        addEntities()
        addLights()
        val frame = DiagnosticTracer.current()
        // Diagnostics run only for 3D targets while a DiagnosticTracer frame is current.
        if (is3D && frame != null) {
            frame.logPass { describe(this) }
            entityNodes.forEach { node ->
                if (node is FiGlbEntitiesNode) {
                    // A null transform counts as invalid. So does a matrix without exactly 16
                    // values or with any NaN or infinite entry.
                    val invalidMatrix = node.transform?.let { matrix ->
                        matrix.size !=16 || matrix.any {!it.isFinite()}
                    } ?: true
                    if (node.entityIds.isEmpty() || invalidMatrix || !node.lastOpacity.isFinite()) {
                        frame.log("stage=model node=${node.id} emptyEntities=${node.entityIds.isEmpty()} invalidMatrix=$invalidMatrix alpha=${node.lastOpacity}")
                    }
                }
            }
        }
        // The counter advances only when the first two conditions hold, because && stops
        // evaluation before the increment.
        if (PerfRegistry.enabled && is3D && ++sampleCounter % 100 == 1) {
            val projection = DoubleArray(16).also(camera::getProjectionMatrix)
            val viewMatrix = DoubleArray(16).also(camera::getViewMatrix)
            AppLogger.error("FrustumProbe", Gson().toJson(mapOf(
                "sample" to sampleCounter, "tree" to sceneTree.id,
                "projection" to projection, "view" to viewMatrix
            )))
            entityNodes.filterIsInstance<FiGlbEntitiesNode>().forEach { node ->
                AppLogger.error("FrustumProbe", Gson().toJson(mapOf(
                    "sample" to sampleCounter, "node" to node.id, "model" to node.model.getResolvedPath()?.let(::File)?.name,
                    "transform" to node.transform, "layerAlpha" to node.lastOpacity,
                    "entityColors" to node.model.entityInfos.map { listOf(it.entityIndex, it.baseColor) }
                )))
            }
        }
        // The measured span covers renderView plus the extra RenderPass call, and is added to the
        // tracer frame's renderMs.
        val trace = System.currentTimeMillis()
        sceneRenderImpl.renderView(view)
        if (is3D && frame != null) {
            RenderPass.renderFrame(
                manager.engine,
                sceneRenderImpl.renderer,
                view,
                width,
                height,
                colorFormat() == Texture.InternalFormat.RGBA16F,
                sceneTree.id,
                frame.timeMs
            )
        }
        val trace2 = System.currentTimeMillis()
        if (is3D && frame != null) {
            frame.renderMs += trace2 - trace
        }
        // Destruction happens inside renderFrame, so its time is recorded separately in
        // destroyTimer.
        destroy()

        renderTimer.addTime(trace2 - trace)
        destroyTimer.addTime(System.currentTimeMillis() - trace2)

        // Each timer prints its statistics every 200 records.
        ctorTimer.printEvery(200)
        renderTimer.printEvery(200)
        destroyTimer.printEvery(200)
    }

    /**
     * Duplicate detection runs only for 3D targets while RenderConfig.dirty is set. Non-glb nodes
     * get the key OpaqueGlbDrawState(false, null), so the flag list lines up with entityNodes by
     * index.
     */
    private fun addEntities() {
        // Nodes flagged here keep their layout slot but add no entities to the scene.
        val dropDuplicateOpaqueGlb = if (is3D && RenderConfig.dirty) {
            val keys = entityNodes.map { (it as? FiGlbEntitiesNode)?.computeRenderCacheKey() ?: OpaqueGlbDrawState(false, null) }
            GlbValidator.markRepeatedMaterials(keys).also {
                // Records the number of nodes flagged as duplicates in this frame.
                opaqueGlbDuplicatesTimer.addTime(it.count { duplicated -> duplicated }.toLong())
                opaqueGlbDuplicatesTimer.printEvery(100)
            }
        } else null

        var lastGroup: GroupLayer? = null
        // panelIndex rises when the group changes between consecutive non-empty nodes. For
        // example, groups A, A, B, A give panels 0, 0, 1, 2.
        var panelIndex = 0
        // Counts every non-empty node, including ones dropped as duplicates.
        var itemIndex = 0
        val entities = ArrayList<Int>()
        entityNodes.forEachIndexed { nodeIndex, node ->
            node as RenderEntityGroup
            if (node.entityIds.size > 0) {
                if (lastGroup != null && lastGroup != node.group) panelIndex += 1
                // Layout runs before the duplicate check, so dropped nodes still get coordinates
                // and advance the indexes.
                node.onCoordinateUpdate(viewportMapper, panelIndex, itemIndex++)
                check(node.entityIds.size > 0) { "entities is 0" }
                lastGroup = node.group
                if (dropDuplicateOpaqueGlb?.get(nodeIndex) == true) return@forEachIndexed
                entities.addAll(node.entityIds)
            }
        }
        // Entities are collected first and then added to the scene in node order.
        entities.forEach { scene.addEntity(it) }
    }

    private fun addLights() {
        // Only the three light types below are accepted, and each must already have a lightId. Any
        // other node type fails with an error.
        lightNodes.forEach {
            when (it) {
                is LightNode -> scene.addEntity(it.lightId!!)
                is PointLight -> scene.addEntity(it.lightId!!)
                is SpotLight -> scene.addEntity(it.lightId!!)
                else -> error("invalid light node:${it.javaClass.name}")
            }
        }
    }
}
