/*
 * Owns one Filament Engine and every GPU object made from it: scenes handed out as leases per
 * integer size, textures, material instances, meshes, entities, lights, cameras, vertex buffers,
 * IBL bundles and glTF assets, each held in a keyed ResourceCache or MultiResourceCache with its
 * own destroy callback. initWithContext must run first, since most methods read the lateinit
 * engine. Each frame runs flush, then the lookups and creations that mark entries as used, then
 * finish, which releases scenes and cache entries that nothing touched since the flush. destroy
 * tears down scenes and caches before shutdown destroys the shared objects and the engine itself.
 */
package app.render2

import analytics.BitmapPool
import analytics.MediaFrameCache
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import android.os.SystemClock
import android.system.Os
import android.util.Pair
import animation.keyframe.SceneHost
import animation.keyframe.SceneLease
import animation.keyframe.SceneManager
import animation.keyframe.SceneSizeToken
import animation.keyframe.WorldCoordinates
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.BitmapUtils
import app.util2.ListUtils
import app.util2.ThreadPools
import app.animation.timeline.ViewportMapper
import app.graph.BitmapTransforms
import app.graph.CameraInfo
import app.callback.ActionCallback
import ae.melvinor.ResourceClip
import dratetec.DrateTecValue
import com.airbnb.lottie.model.layer.SolidLayer
import com.airbnb.lottie.persist.kTonemap_AGX
import com.google.android.filament.Box
import com.google.android.filament.Camera
import com.google.android.filament.ColorGrading
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.Fence
import com.google.android.filament.IndexBuffer
import com.google.android.filament.IndirectLight
import com.google.android.filament.LightManager
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Skybox
import com.google.android.filament.Texture
import com.google.android.filament.ToneMapper
import com.google.android.filament.VertexBuffer
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.MaterialProvider
import com.google.android.filament.gltfio.ResourceLoader
import com.google.android.filament.gltfio.UbershaderLoader
import com.google.android.filament.utils.HDRLoader
import com.google.android.filament.utils.IBLPrefilterContext
import com.google.android.filament.utils.KTXLoader
import com.sellelix.math.Matrix3
import com.sellelix.math.Vector3
import com.elrirel.data.MySize
import com.elrirel.utils.FileUtils
import java.util.function.Supplier as ValueSupplier
import app.async.Disposable
import imaging.Dimensions
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Filament3DManager : SceneManager {
    /**
     * Counters read only by logEngineEvent. activeAssets rises on each cached GLB load and falls
     * in releaseAssetOnEvict. providerCreates counts GLB loads that built their own material
     * loader instead of using the shared provider.
     */
    private var providerCreates = 0
    private var assetLoads = 0
    private var sharedAssetLoads = 0
    private var activeAssets = 0
    /**
     * Material library. initWithContext calls its init after the engine exists, and shutdown
     * destroys it after the blit material instance and before the engine.
     */
    val materials = PixelBufferPool()
    private val resourceCaches = ArrayList<ResourceCache<*, *>>()
    private val multiCaches = ArrayList<MultiResourceCache<*, *>>()
    private val agxToneMapper by lazy { ToneMapper.Agx() }
    private var active = true
    /**
     * Scenes are keyed by their truncated integer size. SceneRef tracks the lease count, whether
     * the scene was used since the last flush, and when it was last acquired or released.
     */
    private val sceneRefs = HashMap<SceneSizeToken, SceneRef>()
    /**
     * Soft cap: releaseLease evicts at most one unleased scene per call while the map holds more
     * than this many, so the map can stay above it while every scene is leased.
     */
    private val maxScenes = 20
    /**
     * Shared by every GlbAsset, which routes the GLB bytes through it before loading; shutdown
     * clears it.
     */
    private val vertexFetchCache = GlbUtils.ByteCache()
    /**
     * The lambda reads the lateinit engine when it runs, not when it is stored, so asking for the
     * provider before initEngine throws UninitializedPropertyAccessException.
     */
    private val materialProvider: LazyMaterialProvider
    /**
     * Keyed by (path, model id, material variant), so loading the same file for two models or two
     * variants yields two independent assets.
     */
    private val assetCache: ResourceCache<Triple<String, Long, Int>, GlbAsset>
    private val namedResources: ResourceCache<String, Disposable>
    private val materialInstanceCache: ResourceCache<Pair<Long, String>, MaterialInstance>
    val textureCache: ResourceCache<TokenBase, Texture>
    private val texturePool: TexturePool<Texture>
    private val textureMemoryTracker: RetentionCache<TokenBase>
    private val liveTextures = HashSet<Texture>()
    private val iblCache: ResourceCache<String, IblBundle>
    private val meshCache: ResourceCache<Long, MeshBuffers>
    private val blitEntityCache: MultiResourceCache<Entity2DToken, BlitEntity>
    private val entityCache: ResourceCache<Long, Int>
    private val idTextureCache: ResourceCache<Long, TextureEntry>
    /**
     * Budget for idTextureCache, counted in the same width × height × 4 bytes as
     * TextureEntry.size: 200 MiB on devices that AppUtils reports as high-memory, 20 MiB
     * otherwise.
     */
    private val maxTextureBytes = if (AppUtils.isHighMemoryDevice()) 200 * 1024 * 1024L else 20 * 1024 * 1024L
    /**
     * trimTextures stops evicting once the running total drops below this value, 100 MiB or 10
     * MiB. A single trim therefore frees well past the limit instead of removing one entry at a
     * time.
     */
    private val lowWaterBytes = maxTextureBytes / 2
    private val cameraCache: ResourceCache<CameraInfo, Camera>
    private val orthoCameraCache: ResourceCache<PointF, Camera>
    private val lightCache: ResourceCache<Long, Int>
    private val vertexBufferCache: ResourceCache<VBToken, VertexBuffer>
    lateinit var quadIndxBufferGpu: IndexBuffer
    lateinit var engine: Engine
    lateinit var defaultIbl: IblBundle
    lateinit var dummyTexture: Texture
    lateinit var skybox: Skybox
    /**
     * Built lazily by getDrateTec from drateTecState. setColorGroup destroys it and sets it to
     * null whenever the state changes.
     */
    private var drateTec: ColorGrading? = null
    private var renderThreadId: Long = 0
    private var drateTecState: DrateTecValue? = null
    lateinit var blitMaterialInstance: MaterialInstance
    lateinit var context: Context

    fun checkThread() {
        // No thread check is performed.
    }

    /**
     * Caches passed to registerResourceCache or registerMultiCache are reached by the loops in
     * releaseAllCaches, releaseUnusedResources and resetCacheUsage. materialInstanceCache,
     * textureCache, meshCache and entityCache are not registered, so those three methods handle
     * them by name instead.
     */
    init {
        materialProvider = LazyMaterialProvider { UbershaderLoader(engine) }

        //资源缓存
        assetCache = ResourceCache { }
        registerResourceCache(assetCache)
        // Holds arbitrary Disposable objects by name. getOrCreateNamedResource is its only writer,
        // and it disposes values on removal.
        namedResources = ResourceCache { }
        registerResourceCache(namedResources)
        materialInstanceCache = ResourceCache { logMaterialCount(it) }
        textureCache = ResourceCache { logTextureStats(it) }
        // Textures evicted from the pool are destroyed on the engine. releaseTextureOrPool feeds
        // the pool and releaseAllCaches drains it.
        texturePool = TexturePool(33554432L) { destroyTexture(it) }
        textureMemoryTracker = RetentionCache(50331648L)
        // Runs at the start of each textureCache.releaseUnused, before unused entries are chosen;
        // see updateTextureMemoryTracking.
        textureCache.setOnStateChange { updateTextureMemoryTracking(it) }
        iblCache = ResourceCache { }
        registerResourceCache(iblCache)
        meshCache = ResourceCache { logMeshStats(it) }
        blitEntityCache = MultiResourceCache("entity2d")
        registerMultiCache(blitEntityCache)
        entityCache = ResourceCache { logRenderableCount(it) }
        idTextureCache = ResourceCache { logIdTextureStats(it) }
        registerResourceCache(idTextureCache)
        // Runs at the start of idTextureCache.releaseUnused, which releaseUnusedResources reaches
        // because this cache is registered. It sums TextureEntry.size over all entries and trims
        // only when the sum exceeds maxTextureBytes. The unused-entry scan that follows then sees
        // the trimmed map.
        idTextureCache.setOnStateChange { cache ->
            var total = 0L
            for (e in cache.items) {
                total += e.value.value.size.toLong()
            }
            if (total > maxTextureBytes) {
                if (RenderConfig2.isLogEnabled()) {
                    AppLogger.error(
                        RenderConfig2.getTag(),
                        "destroy id texture on end,because current:${total / 1024f / 1024f}MB is out of maxsize:${maxTextureBytes / 1024f / 1024f}MB"
                    )
                }
                trimTextures(total)
            }
        }
        cameraCache = ResourceCache { logCameraCount(it) }
        orthoCameraCache = ResourceCache { logOrthoCameraCount(it) }
        registerResourceCache(cameraCache)
        registerResourceCache(orthoCameraCache)
        lightCache = ResourceCache { logLightCount(it) }
        registerResourceCache(lightCache)
        vertexBufferCache = ResourceCache { logVertexBufferCount(it) }
        registerResourceCache(vertexBufferCache)
    }

    /**
     * Evicts releasable id textures, lowest priority first, until the remaining total falls below
     * lowWaterBytes. Example with the 20 MiB budget: a total of 24 MiB over priority 0 (8 MiB,
     * releasable), priority 15 (6 MiB, still in use) and priority 30 (10 MiB, releasable).
     * Removing the first leaves 16, the second is skipped, and removing the third leaves 6, which
     * is under 10, so the loop stops. If every entry is still in use, nothing is freed.
     */
    fun trimTextures(total: Long) {
        if (idTextureCache.items.size < 1) {
            return
        }
        var remaining = total
        // Iterates over a copy because removeIdTexture changes the map being read.
        val list = ArrayList(idTextureCache.items.values)
        if (list.size > 1) {
            // Ascending order puts priority 0 before 15 before 30, so high-priority textures go
            // last. The sort is stable, so entries of equal priority keep the map's iteration
            // order.
            list.sortWith(compareBy { it.value.priority })
        }
        for (e in list) {
            if (!e.value.canRelease) {
                continue
            }
            removeIdTexture(e.key)
            // Subtracts the entry's own size. The removal has already destroyed its texture
            // through the onDestroy given in cacheIdTexture.
            remaining -= e.value.size.toLong()
            if (remaining < lowWaterBytes) {
                break
            }
        }
        if (RenderConfig2.isLogEnabled()) {
            var totalsize = 0L
            for (e in idTextureCache.items) {
                totalsize += e.value.value.size
            }
            AppLogger.error(RenderConfig2.getTag(), "onFinishUseIdTexture after destroy id textures,current:${totalsize / 1024f / 1024f} MB")
        }
    }

    fun initDefaultIbl() {
        loadDefaultIbl()
    }

    /**
     * Marks the entry releasable. When the whole cache exceeds maxTextureBytes, it trims right
     * away rather than waiting for finish. The lookup itself counts as a use for the current
     * frame, and an unknown id does nothing.
     */
    fun onFinishUseIdTexture(id: Long) {
        idTextureCache.get(id)?.let {
            it.canRelease = true
            var totalsize = 0L
            for (e in idTextureCache.items) {
                totalsize += e.value.value.size
            }

            if (totalsize > maxTextureBytes) {
                if (RenderConfig2.isLogEnabled()) {
                    AppLogger.error(RenderConfig2.getTag(), "destroy id textures because of out of max count,current:${totalsize / 1024f / 1024f} MB")
                }
                trimTextures(totalsize)
            } else {
                if (RenderConfig2.isLogEnabled()) {
                    AppLogger.error(RenderConfig2.getTag(), "onFinishUseIdTexture current texture size:${totalsize / 1024f / 1024f} MB")
                }
            }
        }
    }

    //0:default
    //15:normal
    //30:high
    fun cacheIdTexture(id: Long, text: Texture, priority: Int, obj: Any) {
        // A null current also differs from text, so a new id is simply added. Replacing a
        // different texture removes the old entry first, which destroys the old texture through
        // its onDestroy. Passing the texture that is already stored changes nothing, so the
        // priority stays as first given.
        val current = idTextureCache.get(id)
        if (current?.texture != text) {
            idTextureCache.remove(id)
            idTextureCache.add(
                id,
                TextureEntry(text, priority, obj.javaClass.name)
            ) { v -> destroyTexture(v.texture) }
        }
    }

    fun cacheIdTextureDefault(id: Long, text: Texture, obj: Any) {
        cacheIdTexture(id, text, 0, obj)
    }

    fun cacheIdTextureHigh(id: Long, text: Texture, obj: Any) {
        cacheIdTexture(id, text, 30, obj)
    }

    fun cacheIdTextureMedium(id: Long, text: Texture, obj: Any) {
        cacheIdTexture(id, text, 15, obj)
    }

    /**
     * Clearing canRelease shields the entry from trimTextures until onFinishUseIdTexture sets it
     * again. The get also counts toward this frame's usage.
     */
    fun getIdTexture(id: Long): Texture? {
        val entry = idTextureCache.get(id)
        if (entry != null) {
            entry.canRelease = false
            return entry.texture
        }
        return null
    }

    fun removeIdTexture(id: Long) {
        idTextureCache.remove(id)
    }

    /**
     * loadIbl treats any path ending with this string as the default IBL instead of loading it
     * again.
     */
    fun getMaterialsPath(): String {
        return "envs/default_env/default_env_ibl.ktx"
    }

    /**
     * Creates the engine with Vulkan or OpenGL, as RenderConfig2 picks, then the shared objects
     * every scene uses. It reads context, so context must be set first.
     */
    fun initEngine() {
        active = true
        RenderConfig2.setDebugFlag(false)
        val backend = if (RenderConfig2.useVulkan()) {
            Engine.Backend.VULKAN
        } else {
            Engine.Backend.OPENGL
        }
        AppLogger.error(
            RenderConfig2.getTag(),
            "use backend :$backend"
        )
        AppLogger.warn(RenderConfig2.getTag(), "nativeEngine family=current")
        // The old report is deleted and its path exported before Engine.create, then read back
        // afterwards, so the log shows only what engine creation wrote, capped at 1024 characters.
        // Any failure here is logged or ignored and never stops startup.
        val geometryCompatReport = File(context.filesDir, "geometry-compat.txt")
        try {
            geometryCompatReport.delete()
            Os.setenv(
                "VIDEOAE_GEOMETRY_COMPAT_REPORT",
                geometryCompatReport.absolutePath,
                true
            )
        } catch (_: Exception) {
        }
        val engine = Engine.create(backend)
        this.engine = engine
        try {
            val details = if (geometryCompatReport.isFile) {
                geometryCompatReport.readText().take(1024).trim()
            } else {
                "unavailable"
            }
            AppLogger.warn(RenderConfig2.getTag(), "geometryCompat $details")
        } catch (_: Exception) {
            AppLogger.warn(RenderConfig2.getTag(), "geometryCompat report unavailable")
        }
        ResourceTracker.onEngineAttach(this)
        // Placeholder texture made from a square bitmap whose side comes from getFloatBytes();
        // shutdown destroys it.
        val bitmap = BitmapPool.obtainArgb8888(getFloatBytes(), getFloatBytes())
        dummyTexture = BitmapTextures.createTexture(bitmap, engine)
        // Shared index buffer for every quad. Indices 0,1,2 and 2,3,0 split the four vertices,
        // written in top-left, bottom-left, bottom-right, top-right order, into two triangles.
        // flip() rewinds the 12-byte buffer so setBuffer reads from its start.
        quadIndxBufferGpu = IndexBuffer.Builder()
            .indexCount(6)
            .bufferType(IndexBuffer.Builder.IndexType.USHORT)
            .build(engine).apply {
                val buffer =
                    ByteBuffer.allocateDirect(6 * Short.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN).putShort(0).putShort(1).putShort(2)
                        .putShort(2).putShort(3).putShort(0).flip()
                setBuffer(engine, buffer)
            }
        // Fully transparent black skybox with no sun disk, handed out by getSkyboxInstance.
        skybox = Skybox.Builder()
            .showSun(false)
            .color(0f, 0f, 0f, 0f)
            .build(engine)
    }

    /**
     * Runs under RenderConfig2's lock, and the order matters. initEngine and loadDefaultIbl both
     * read context. The engine must exist before the IBL and the materials, and materials.init
     * must finish before the blit material can create an instance.
     */
    fun initWithContext(context: Context) {
        synchronized(RenderConfig2.getLock()) {
            this.context = context
            renderThreadId = Thread.currentThread().id
            initEngine()
            initDefaultIbl()
            materials.init(engine, context)
            blitMaterialInstance = materials.getBlitMaterial().createInstance()
        }
    }

    /**
     * A new scene starts with one lease and isUsed set to true, so the caller that triggered its
     * creation holds the only reference.
     */
    private fun createScene(worldCoordinate: WorldCoordinates, token: SceneSizeToken): SceneHost {
        checkThread()
        return FilamentRenderer(this).apply {
            configure(worldCoordinate)
            sceneRefs[token] = SceneRef(this, 1)
            if (RenderConfig2.isLogEnabled()) {
                AppLogger.error(
                    RenderConfig2.getTag(),
                    "create scene for token:$token, current scene count:${sceneRefs.size}"
                )
            }
        }
    }

    /**
     * The key truncates sizes toward zero, so 1080.7 × 1920.2 and 1080.2 × 1920.9 both map to 1080
     * × 1920 and share one scene. That scene keeps the WorldCoordinates it was first configured
     * with.
     */
    override fun createLease(worldCoordinate: WorldCoordinates): SceneLease {
        val width = (worldCoordinate.getWidth()).toInt()
        val height = (worldCoordinate.getHeight()).toInt()
        return obtainLease(worldCoordinate, SceneSizeToken(width, height))
    }

    /**
     * Passes getLeft() and getTop() as the orthographic camera's width and height; cameras are
     * cached per that pair.
     */
    fun getDefaultCamera(worldCoordinate: WorldCoordinates): Camera {
        return getOrthoCamera(worldCoordinate.getLeft(), worldCoordinate.getTop())
    }

    /**
     * Only FilamentRenderer scenes are accepted here and in detachScene; any other SceneHost fails
     * the cast.
     */
    override fun attachScene(scene: SceneHost) {
        checkThread()
        (scene as FilamentRenderer).onBegin()
    }

    override fun detachScene(
        scene: SceneHost,
        userCancel: Boolean
    ) {
        checkThread()
        (scene as FilamentRenderer).onCancel(userCancel)
    }

    fun getCachedTexture(token: TokenBase): Texture? {
        checkThread()
        return textureCache.get(token)
    }

    override fun setColorGroup(colorG: DrateTecValue?) {
        // A changed value only drops the built ColorGrading. getDrateTec() rebuilds it lazily
        // from drateTecState.
        if (drateTecState == colorG) {
            return
        }
        if (drateTec != null) {
            engine.destroyColorGrading(drateTec!!)
            drateTec = null
        }
        drateTecState = colorG
    }

    /**
     * Only the level-0 size of texture is read, on the calling thread. A pooled ARGB_8888 bitmap
     * of that size is then passed to onDraw and then onFinish on a pool thread.
     */
    fun drawTextureToBitmap(texture: Texture, onDraw: ActionCallback<Bitmap>, onFinish: ActionCallback<Bitmap>) {
        val width = texture.getWidth(0)
        val height = texture.getHeight(0)
        ThreadPools.submitToFiveThreadPool {
            val bitmap = BitmapPool.obtainArgb8888(width, height)
            onDraw.doAction(bitmap)
            onFinish.doAction(bitmap)
        }
    }

    /**
     * Starts a frame. Every scene is marked unused and every cache's usage counters drop to zero,
     * so only what is acquired or looked up before finish survives it. It also throws if a
     * BlitEntity from the last frame was never recycled.
     */
    override fun flush() {
        checkThread()
        for (e in sceneRefs) {
            e.value.apply {
                isUsed = false
            }
        }
        resetCacheUsage()
    }

    /**
     * A user cancel skips all cleanup. Otherwise, scenes not acquired since flush are released if
     * no lease remains, and then every cache drops entries whose usage count is zero. Keys are
     * collected first because releaseSceneIfUnused removes entries from sceneRefs.
     */
    override fun finish(userCancel: Boolean) {
        if (userCancel) return
        checkThread()
        val list = ArrayList<SceneSizeToken>()
        for (entry in sceneRefs) {
            val scene = entry.value
            if (!scene.isUsed) {
                list.add(entry.key)
            }
        }
        for (key in list) {
            releaseSceneIfUnused(key)
        }
        releaseUnusedResources()
    }

    fun onCameraAttached(camera: Camera) {}

    /**
     * Drops one lease and stamps the time; the scene itself stays cached for reuse. Only when the
     * map holds more than maxScenes does it release the least recently stamped scene with no
     * leases, and only one scene per call.
     */
    override fun releaseLease(token: SceneSizeToken, scene: SceneHost) {
        val l = sceneRefs[token]
        if (l != null) {
            l.timeStamp = System.nanoTime()
            l.refCount = l.refCount - 1
            if (sceneRefs.size > maxScenes) {
                var oldestItem: MutableMap.MutableEntry<SceneSizeToken, SceneRef>? = null
                var oldestAge: Long = Long.MAX_VALUE
                for (e in sceneRefs) {
                    val value = e.value
                    // The scene just released has the newest stamp, so it is chosen only when no
                    // other scene is free. Example: 21 scenes, two of them free with stamps 100
                    // and 250, and the current one now free at 900. The scene stamped 100 is
                    // released and 20 remain.
                    if (value.refCount == 0 && value.timeStamp < oldestAge) {
                        oldestAge = value.timeStamp
                        oldestItem = e
                    }
                }
                if (RenderConfig2.isLogEnabled()) {
                    AppLogger.error(
                        RenderConfig2.getTag(),
                        "found last unused scene to delete,key:${oldestItem?.key},current key:$token"
                    )
                }
                if (oldestItem != null) {
                    val key = oldestItem.key
                    val value = oldestItem.value
                    value.scene.release()
                    sceneRefs.remove(key)
                }
            }
        }
    }

    /**
     * Destroys the shared objects in dependency order: the blit material instance before the
     * material library, and everything before the engine. The fence and flushAndWait wait for
     * queued GPU work before the materials and the engine go away.
     */
    fun shutdown() {
        checkThread()
        logEngineEvent("engine-close", sharedAssetLoads > 0)
        vertexFetchCache.clear()
        materialProvider.close()
        active = false
        drateTec?.also(engine::destroyColorGrading)
        engine.destroySkybox(skybox)
        destroyTexture(dummyTexture)
        engine.destroyIndexBuffer(quadIndxBufferGpu)
        engine.destroyMaterialInstance(blitMaterialInstance)
        Fence.waitAndDestroy(engine.createFence(), Fence.Mode.FLUSH)
        engine.flushAndWait()
        materials.destroy()
        engine.destroy()
        ResourceTracker.onEngineDetach(this)
    }

    /**
     * Scenes and every cache go first because they hold engine objects that have to be destroyed
     * while the engine still exists. shutdown, which destroys the engine, comes last.
     */
    override fun destroy() {
        checkThread()
        for (entry in sceneRefs.entries) {
            entry.value.scene.release()
        }
        releaseAllCaches()
        IblDestroyer.destroy(engine, defaultIbl)
        sceneRefs.clear()
        shutdown()
    }

    /**
     * Types 1 to 3 map to sun, point and focused spot lights, all of which cast shadows; any other
     * value throws before an entity is made. The entity is cached under id, and removing it
     * destroys the light component and the entity.
     */
    fun createLight(id: Long, type: Int): Int {
        if (type < LIGHT_TYPE_SUN || type > LIGHT_TYPE_SPOT) {
            throw IllegalStateException("light type:$type is wrong")
        }
        // Zero is not a usable entity, so it is treated as a creation failure.
        return EntityManager.get().create().also {
            if (it == 0) {
                throw IllegalStateException("failed to create entity")
            }
            if (type == LIGHT_TYPE_SUN) {
                LightManager.Builder(LightManager.Type.SUN)
                    .castShadows(true)
                    .build(engine, it)
            } else if (type == LIGHT_TYPE_POINT) {
                LightManager.Builder(LightManager.Type.POINT)
                    .castShadows(true)
                    .build(engine, it)
            } else if (type == LIGHT_TYPE_SPOT) {
                LightManager.Builder(LightManager.Type.FOCUSED_SPOT)
                    .castShadows(true)
                    .build(engine, it)
            }
            lightCache.add(id, it) { v -> destroyLightAlias(v) }
        }
    }

    /**
     * Creates a bare entity and caches it under id. A second call with the same id replaces the
     * cache entry without destroying the first entity.
     */
    fun createEntity(id: Long): Int {
        return EntityManager.get().create().also {
            if (it == 0) {
                throw IllegalStateException("failed to create entity")
            }
            entityCache.add(id, it) { v -> destroyEntityAlias(v) }
        }
    }

    /**
     * Returns an empty holder for the caller to fill. meshCache destroys whatever buffers it holds
     * when the entry is removed or released.
     */
    fun createMeshBuffers(id: Long): MeshBuffers {
        val mesh = MeshBuffers()
        meshCache.add(id, mesh) { v -> v.destroy(engine) }
        return mesh
    }

    fun supportsFloatRenderTarget(): Boolean {
        return Texture.isTextureFormatSupported(engine, Texture.InternalFormat.RGBA16F)
    }

    /**
     * Builds a quad renderable sized to the world, using the cached quad vertex buffer and the
     * shared index buffer. The entity is not cached here, so nothing in this class destroys it.
     */
    fun createRenderable(material: MaterialInstance, worldCoordinate: WorldCoordinates): Int {
        val buffer = createQuadVertexBuffer(worldCoordinate)
        return EntityManager.get().create().also {
            if (it == 0) {
                throw IllegalStateException("failed to create entity")
            }
            // Box takes a center and half extents. This box is centered at the origin, half of
            // getLeft() by half of getTop(), and nearly flat in z, which matches the quad's ±half
            // corners.
            RenderableManager.Builder(1)
                .boundingBox(Box(0f, 0f, 0f, worldCoordinate.getLeft() / 2f, worldCoordinate.getTop() / 2f, 0.0001f))
                .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, buffer, quadIndxBufferGpu)
                .material(0, material)
                .build(engine, it)
        }
    }

    private fun destroyEntityAlias(item: Int) {
        engine.destroyEntity(item)
        EntityManager.get().destroy(item)
    }

    private fun destroyCameraAlias(entity: Camera) {
        engine.destroyCameraComponent(entity.entity)
        engine.entityManager.destroy(entity.entity)
    }

    private fun destroyVertexBufferAlias(vb: VertexBuffer) {
        engine.destroyVertexBuffer(vb)
    }

    private fun destroyOrthoCameraAlias(entity: Camera) {
        engine.destroyCameraComponent(entity.entity)
        engine.entityManager.destroy(entity.entity)
    }

    /**
     * Destroys the light component first, then the entity's remaining components on the engine,
     * then the entity id itself.
     */
    private fun destroyLightAlias(entity: Int) {
        engine.lightManager.destroy(entity)
        engine.destroyEntity(entity)
        EntityManager.get().destroy(entity)
    }

    /**
     * With no state, it uses filmic tone mapping. Otherwise, AGX uses the shared ToneMapper.Agx
     * instance, any other tonemap value picks a ToneMapping by ordinal, and white balance,
     * contrast and saturation come from the state. The result is cached until setColorGroup
     * changes the state.
     */
    fun getDrateTec(): ColorGrading {
        drateTec?.let { return it }
        val state = drateTecState
        drateTec = if (state == null) {
            ColorGrading.Builder()
                .toneMapping(ColorGrading.ToneMapping.FILMIC)
                .build(engine)
        } else {
            ColorGrading.Builder().apply {
                if (state.tonemap == kTonemap_AGX) {
                    toneMapper(agxToneMapper)
                } else {
                    // Indexes the enum by position; a value outside its range throws
                    // ArrayIndexOutOfBoundsException.
                    toneMapping(ColorGrading.ToneMapping.values()[state.tonemap])
                }
                whiteBalance(state.whiteBalance.x, state.whiteBalance.y)
                contrast(state.contrast)
                quality(ColorGrading.QualityLevel.HIGH)
                saturation(state.saturation)
            }.build(engine)
        }
        return drateTec!!
    }

    /**
     * Builds the same quad renderable as createRenderable, but on a caller-supplied vertex buffer.
     * Neither the buffer nor the entity is cached here.
     */
    fun createMaterialRenderable(material: MaterialInstance, worldCoordinate: WorldCoordinates, vb: VertexBuffer): Int {
        return EntityManager.get().create().also {
            if (it == 0) {
                throw IllegalStateException("failed to create entity")
            }
            RenderableManager.Builder(1)
                .boundingBox(Box(0f, 0f, 0f, worldCoordinate.getLeft() / 2f, worldCoordinate.getTop() / 2f, 0.0001f))
                .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, vb, quadIndxBufferGpu)
                .material(0, material)
                .build(engine, it)
        }
    }

    /**
     * Throws if the material library has no material for the type. The instance is cached under
     * (id, type), so getCachedMaterialInstance and removeMaterialInstance must use the same pair.
     */
    fun createMaterialInstance(id: Long, materialType: String): MaterialInstance {
        checkThread()
        val material = materials.findMaterial(materialType) ?: throw IllegalStateException("failed to load material for :$materialType")
        return material.createInstance().also {
            materialInstanceCache.add(Pair(id, materialType), it) { v -> engine.destroyMaterialInstance(v) }
        }
    }

    /**
     * Builds a fresh, uncached quad centered on the origin with half extents getLeft()/2 and
     * getTop()/2. For getLeft() 8 and getTop() 6, the corners are (±4, ±3).
     */
    fun createGradientTextureBuffer(worldCoordinate: WorldCoordinates): VertexBuffer {
        val halfW = worldCoordinate.getLeft() / 2f
        val halfH = worldCoordinate.getTop() / 2f
        // RectF(left 0, top 1, right 1, bottom 0) gives the top corners v = 1 and the bottom
        // corners v = 0, so texture coordinate v rises from the bottom of the quad to its top.
        val uvRect = RectF(0f, 1f, 1f, 0f)
        // One interleaved buffer of 16 bytes per vertex: position as FLOAT2 at offset 0 and UV0 as
        // FLOAT2 at offset 8.
        val decl = VertexBuffer.Builder()
            .vertexCount(4)
            .bufferCount(1)
            .attribute(
                VertexBuffer.VertexAttribute.POSITION,
                0,
                VertexBuffer.AttributeType.FLOAT2,
                0,
                16
            )
            .attribute(
                VertexBuffer.VertexAttribute.UV0,
                0,
                VertexBuffer.AttributeType.FLOAT2,
                8,
                16
            )
            .build(engine)
        // The 64 bytes hold four 16-byte vertices in top-left, bottom-left, bottom-right,
        // top-right order, matching the triangles in quadIndxBufferGpu. flip() rewinds the buffer
        // for upload.
        val verts = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder())
            .putVector4(Vertex2D(-halfW, halfH, uvRect.left, uvRect.top))
            .putVector4(Vertex2D(-halfW, -halfH, uvRect.left, uvRect.bottom))
            .putVector4(Vertex2D(halfW, -halfH, uvRect.right, uvRect.bottom))
            .putVector4(Vertex2D(halfW, halfH, uvRect.right, uvRect.top))
            .flip()
        decl.setBufferAt(engine, 0, verts)
        return decl
    }

    /**
     * Looks up the texture that createGradientTexture stored. DrawGradientTT compares only the
     * gradient key, so an equal key from a different instance still finds it.
     */
    fun getGradientTexture(tt: SolidLayer.GradientTextureKey): Texture? {
        checkThread()
        val token = DrawGradientTT(tt)
        return textureCache.get(token)
    }

    /**
     * Cached per world size. The token shares vertexBufferCache with getUiVertexBuffer, so a UI
     * bound of (0, 0, width, height) with the same getLeft() and getTop() returns whichever buffer
     * was stored under that key first.
     */
    fun createQuadVertexBuffer(worldCoordinate: WorldCoordinates): VertexBuffer {
        val token = VBToken(
            worldCoordinate.getLeft(),
            worldCoordinate.getTop(),
            RectF(0f, 0f, worldCoordinate.getWidth(), worldCoordinate.getHeight())
        )
        val cached = vertexBufferCache.get(token)
        if (cached != null) {
            return cached
        }
        val decl = createGradientTextureBuffer(worldCoordinate)
        vertexBufferCache.add(token, decl) { v -> destroyVertexBufferAlias(v) }
        return decl
    }

    /**
     * Creates a new blit material instance on each call, binds texture to its color parameter with
     * the default sampler, and returns the instance with the entity. Neither is cached, so the
     * caller owns both.
     */
    fun createTexturedRenderable(texture: Texture, worldCoordinate: WorldCoordinates): kotlin.Pair<MaterialInstance, Int> {
        val material = materials.getBlitMaterial()
        val mi = material.createInstance()
        val item = createRenderable(mi, worldCoordinate)
        mi.setParameter("color", texture, BitmapTextures.defaultSampler())
        return mi to item
    }

    /**
     * Like createTexturedRenderable, but the material is chosen by name and no parameters are set.
     */
    fun createNamedMaterialRenderable(materialName: String, worldCoordinate: WorldCoordinates): kotlin.Pair<MaterialInstance, Int> {
        val mi = materials.getMaterial(materialName).createInstance()
        val item = createRenderable(mi, worldCoordinate)
        return mi to item
    }

    override fun createLeaseSized(width: Int, height: Int): SceneLease {
        return createLease(ViewportMapper(width, height))
    }

    /**
     * Reuses a healthy scene for the token, or creates one otherwise. Either way, the lease
     * carries the token back to releaseLease.
     */
    fun obtainLease(worldCoordinate: WorldCoordinates, token: SceneSizeToken): SceneLease {
        checkThread()
        val scene = acquireScene(token)
        return if (scene == null) {
            SceneLease(this, token, createScene(worldCoordinate, token))
        } else {
            SceneLease(this, token, scene)
        }
    }

    /**
     * A scene with an error and no remaining leases is dropped and null is returned, so
     * obtainLease builds a replacement; with leases still out, it throws instead. A healthy scene
     * gains a lease, is marked used for this frame and gets a fresh stamp.
     */
    private fun acquireScene(sceneSizeToken: SceneSizeToken): SceneHost? {
        return sceneRefs[sceneSizeToken]?.let {
            if (it.scene.hasError()) {
                if (it.refCount == 0) {
                    releaseSceneIfUnused(sceneSizeToken)
                    null
                } else {
                    throw IllegalStateException("Failed scene is still in use")
                }
            } else {
                it.refCount = it.refCount + 1
                it.isUsed = true
                it.timeStamp = System.nanoTime()
                it.scene
            }
        }
    }

    fun removeMesh(id: Long) {
        meshCache.remove(id)
    }

    fun removeEntity(id: Long) {
        entityCache.remove(id)
    }

    /**
     * Like every ResourceCache lookup, a hit raises the entry's usage count, which keeps the entry
     * past the next finish.
     */
    fun getCachedLight(id: Long): Int? {
        return lightCache.get(id)
    }

    fun getCachedEntity(id: Long): Int? {
        return entityCache.get(id)
    }

    fun getCachedMesh(id: Long): MeshBuffers? {
        return meshCache.get(id)
    }

    fun getCachedMaterialInstance(id: Long, materialType: String, trail: String? = null): MaterialInstance? {
        checkThread()
        return materialInstanceCache.get(Pair(id, materialType))
    }

    fun removeMaterialInstance(id: Long, materialType: String) {
        checkThread()
        materialInstanceCache.remove(Pair(id, materialType))
    }

    fun removeTexture(token: TokenBase) {
        checkThread()
        textureCache.remove(token)
    }

    /**
     * The texture is created and cached immediately and returned before drawing finishes. onDraw
     * and then onFinish run later on a pool thread with a pooled bitmap of the requested size.
     */
    fun createDrawnTexture(token: TokenBase, width: Int, height: Int, onDraw: ActionCallback<Bitmap>, onFinish: ActionCallback<Bitmap>): Texture {
        return BitmapTextures.createTexture(width, height, engine, false).apply {
            ThreadPools.submitToFiveThreadPool {
                val bitmap = BitmapPool.obtainArgb8888(width, height)
                onDraw.doAction(bitmap)
                onFinish.doAction(bitmap)
            }
            textureCache.add(token, this) { v -> destroyTexture(v) }
        }
    }

    /**
     * Zero or negative sizes become 10, so a key with a = 0 and b = 64 gives a 10 × 64 texture.
     * The result is cached under DrawGradientTT, the same key getGradientTexture uses.
     */
    fun createGradientTexture(tt: SolidLayer.GradientTextureKey, onDraw: ActionCallback<Bitmap>, onFinish: ActionCallback<Bitmap>): Texture {
        var w = tt.a
        var h = tt.b
        if (w < 1) {
            w = 10
        }
        if (h < 1) {
            h = 10
        }
        val texture = BitmapTextures.createTexture(w, h, engine, false)
        ThreadPools.submitToFiveThreadPool {
            val bitmap = BitmapPool.obtainArgb8888(w, h)
            onDraw.doAction(bitmap)
            onFinish.doAction(bitmap)
        }
        textureCache.add(DrawGradientTT(tt), texture) { v -> destroyTexture(v) }
        return texture
    }

    /**
     * Follows the same replace rule as cacheIdTexture: storing a different texture destroys the
     * old one, and storing the same one changes nothing.
     */
    fun replaceTexture(token: TokenBase, texture: Texture) {
        checkThread()
        val current = textureCache.get(token)
        if (current != texture) {
            textureCache.remove(token)
            textureCache.add(token, texture) { v ->
                destroyTexture(v)
            }
        }
    }

    /**
     * Creates or reuses a texture of at least 1 × 1 and returns it at once. Meanwhile, a
     * non-network pool thread decodes the frame at time and passes an ARGB_8888 bitmap to
     * onFinish.
     */
    fun createTextureFromDraw(
        token: TokenBase,
        drawRes: ResourceClip,
        width: Int,
        height: Int,
        resizeIfNotEqual: Boolean,
        time: Long,
        needConvert: Boolean,
        onFinish: ActionCallback<Bitmap>
    ): Texture {
        var w = width
        var h = height
        if (w < 1) {
            w = 1
        }
        if (h < 1) {
            h = 1
        }
        // Pooling needs both the config flag and a non-null Readback.currentReadback. Pooled
        // textures are taken at no smaller than getFloatBytes() on each side.
        val shouldPool = RenderConfig.usePooledTextures && Readback.currentReadback.get() != null
        val pooled: Texture? = if (shouldPool) {
            texturePool.take(
                w.coerceAtLeast(getFloatBytes()),
                h.coerceAtLeast(getFloatBytes())
            )
        } else {
            null
        }
        // Falls back to a new texture when pooling is off or take returns null.
        val texture: Texture = pooled ?: BitmapTextures.createTexture(w, h, engine, false)
        val convert2rgb = false
        // A missing frame is replaced by the ARGB placeholder, and a bitmap in any other config is
        // converted to ARGB_8888 before it is passed on.
        ThreadPools.submitNonNetwork {
            var bitmap = drawRes.getFrameAt(time.toDouble())
            if (bitmap == null) {
                bitmap = if (convert2rgb) {
                    BitmapPool.placeholderRgb565
                } else {
                    BitmapPool.placeholderArgb
                }
            }

            if (convert2rgb) {
                if (bitmap!!.config != Bitmap.Config.RGB_565) {
                    bitmap = BitmapUtils.toRgb565(bitmap)
                }
            } else {
                if (bitmap!!.config != Bitmap.Config.ARGB_8888) {
                    bitmap = BitmapUtils.toArgb8888(bitmap)
                }
            }
            // With resizeIfNotEqual set, a frame whose size differs from the clamped w × h is
            // scaled to that size; otherwise it is passed on at its own size.
            if (resizeIfNotEqual) {
                if (bitmap!!.width != w || bitmap.height != h) {
                    bitmap = BitmapUtils.resize(bitmap, w, h)
                }
            }

            onFinish.doAction(bitmap)
        }
        // The destroy callback rechecks the pooling flags when the entry goes. A texture created
        // while pooling was on is therefore destroyed outright if pooling has since been switched
        // off.
        textureCache.add(token, texture) { v -> releaseTextureOrPool(w, h, shouldPool, v) }

        return texture
    }

    /**
     * Estimates bytes as width × height × 4 at mip level 0 for every cached texture. It runs only
     * as statePrint.
     */
    private fun logTextureStats(cache: ResourceCache<TokenBase, Texture>) {
        var totalsize = 0
        for (e in cache.items) {
            val texture = e.value.value
            totalsize += texture.getHeight(0) * texture.getWidth(0) * 4
        }
        if (RenderConfig2.isLogEnabled()) {
            AppLogger.error(RenderConfig2.getTag(), "current texture count:${cache.items.size},totatsize:${totalsize / 1024f / 1024f}")
        }
    }

    fun destroyTexture(t: Texture) {
        engine.destroyTexture(t)
        if (RenderConfig2.isLogEnabled()) {
            AppLogger.error(RenderConfig2.getTag(), "delete texture:$t")
        }
    }

    /**
     * Runs at the start of textureCache.releaseUnused. When tracking is off or no readback exists,
     * the tracker is emptied and nothing extra is kept. Otherwise it records retainable textures
     * used this frame and raises the usage count of every tracked texture, so the scan that
     * follows skips them even in frames where nobody looked them up.
     */
    private fun updateTextureMemoryTracking(cache: ResourceCache<TokenBase, Texture>) {
        if (!RenderConfig.trackTextureRetention || Readback.currentReadback.get() == null) {
            textureMemoryTracker.clear()
            return
        }
        // Drops tracker keys that are no longer in the cache.
        textureMemoryTracker.retainOnly(cache.items.keys)
        cache.items.forEach { (key, entry) ->
            if (key.isRetainable && entry.usedCount > 0) {
                // Records level-0 bytes at 4 per texel; for example, 512 × 256 gives 524288.
                val texture = entry.value
                textureMemoryTracker.put(key, texture.getWidth(0).toLong() * texture.getHeight(0) * 4)
            }
        }
        cache.items.forEach { (key, entry) ->
            if (textureMemoryTracker.contains(key)) {
                entry.usedCount = entry.usedCount + 1
            }
        }
    }

    /**
     * Recycles under the texture's actual size, which can exceed w and h because pooled textures
     * were taken at no smaller than getFloatBytes() per side.
     */
    private fun releaseTextureOrPool(w: Int, h: Int, pooled: Boolean, texture: Texture) {
        if (RenderConfig2.isLogEnabled()) {
            AppLogger.error(RenderConfig2.getTag(), "destroy texture:$texture,width:$w,height:$h")
        }
        if (pooled && RenderConfig.usePooledTextures && Readback.currentReadback.get() != null) {
            texturePool.recycle(texture.getWidth(0), texture.getHeight(0), texture)
        } else {
            destroyTexture(texture)
        }
    }

    /**
     * Releases the scene only when no lease remains; a leased scene stays in the map.
     */
    private fun releaseSceneIfUnused(sceneSizeToken: SceneSizeToken) {
        val sceneRef = sceneRefs[sceneSizeToken]
        if (sceneRef != null && sceneRef.refCount == 0) {
            sceneRefs.remove(sceneSizeToken)
            sceneRef.scene.release()
        }
    }

    /**
     * Resolution order: a null, empty or default path gives defaultIbl; a cached bundle is
     * returned as is; an assets URI is loaded as KTX or HDR by extension; an external .hdr file
     * goes through loadHdrIbl; anything else is read as a KTX file. An unreadable file or any
     * exception falls back to defaultIbl, which is never cached here.
     */
    fun loadIbl(fullpath: String?): IblBundle {
        try {
            // 检查输入参数有效性
            if (fullpath.isNullOrEmpty() || fullpath.endsWith(getMaterialsPath())) {
                return defaultIbl
            }

            // 尝试从缓存获取
            iblCache.get(fullpath)?.let {
                return it
            }

            // 处理assets路径
            if (FileUtils.isAssetsUri(fullpath)) {
                // The !! expects isAssetsUri to imply a convertible path. A null here throws,
                // which lands in the catch and returns defaultIbl.
                val assetsPath = FileUtils.toAssetsPath(fullpath)!!
                val bytes = FileBytesLoader.load(assetsPath, context)
                // 根据扩展名选择加载方式
                val ibl = when (FileUtils.getFileExt(fullpath)) {
                    "ktx" -> {
                        val indirectLight = KTXLoader.createIndirectLight(engine, bytes)
                        IblBundle(indirectLight, null, null)
                    }
                    "hdr" -> {
                        createIblFromHdr(bytes)
                    }
                    else -> null
                }
                // A failed assets load or an unknown extension is only logged here, and the same
                // string then falls through to the file-path branches below.
                if (ibl != null) {
                    iblCache.add(fullpath, ibl) { v ->
                        destroyIblOnRemove(v)
                    }
                    return ibl
                } else {
                    AppLogger.error(RenderConfig2.getTag(), "failed to create ibl for $fullpath")
                }
            }

            //外部HDR
            if (FileUtils.getFileExt(fullpath) == "hdr") {
                AppLogger.error(RenderConfig2.getTag(), "create ibl from hdr:$fullpath")
                val hdrIbl = loadHdrIbl(fullpath)
                if (hdrIbl != null) {
                    iblCache.add(fullpath, hdrIbl) { v ->
                        destroyHdrIblAction(fullpath, v)
                    }
                    return hdrIbl
                } else {
                    AppLogger.error(RenderConfig2.getTag(), "failed to create ibl from hdr:$fullpath")
                }
            }

            // 处理普通文件路径
            val validFile = FileUtils.readFileBytes(fullpath)

            if (validFile == null) {
                AppLogger.error(RenderConfig2.getTag(), "failed to read ibl from $fullpath,so use default")
                return defaultIbl
            }

            // 加载KTX格式的IBL
            val buffer = ByteBuffer.wrap(validFile)
            val indirectLight = KTXLoader.createIndirectLight(engine, buffer)
            val ibl = IblBundle(indirectLight, null, null)

            // 放入缓存
            iblCache.add(fullpath, ibl) { v -> destroyKtxIblAction(fullpath, v) }
            return ibl

        } catch (e: Exception) {
            AppLogger.logException(RenderConfig2.getTag(), e)
        }
        return defaultIbl
    }

    /**
     * Converts HDR bytes to an equirectangular texture, then to a cubemap, then to a prefiltered
     * specular reflection cubemap, and wraps only the last in an IndirectLight. Returns null when
     * any stage yields null.
     */
    fun createIblFromHdr(dt: ByteBuffer): IblBundle? {
        var ibl: IblBundle? = null
        val prefilterContext = IBLPrefilterContext(engine)
        val equirectangularToCubemap = IBLPrefilterContext.EquirectangularToCubemap(prefilterContext)
        val disposables = mutableListOf<Runnable>()
        try {
            // Each intermediate texture is queued for destruction as soon as it exists, so the
            // finally block frees it on success, early return or exception alike.
            val envTex = HDRLoader.createTexture(engine, dt) ?: return null
            disposables.add(Runnable { destroyTextureActionRun(envTex) })
            val cubemap = equirectangularToCubemap.run(envTex) ?: return null
            disposables.add(Runnable {
                destroyIblTexture(cubemap)
            })
            val specularFilter = IBLPrefilterContext.SpecularFilter(prefilterContext)
            val reflections = specularFilter.run(cubemap)
            specularFilter.destroy()
            if (reflections == null) return null
            val indirectLight = IndirectLight.Builder().reflections(reflections).intensity(30000f).build(engine)
            ibl = IblBundle(indirectLight, reflections, null)
        } finally {
            // The helpers are destroyed before the queued textures. reflections is never queued,
            // because the bundle keeps it.
            equirectangularToCubemap.destroy()
            prefilterContext.destroy()
            for (d in disposables) {
                d.run()
            }
        }
        return ibl
    }

    /**
     * Returns null when the file is not readable or cannot be read into bytes. Otherwise it
     * returns the result of createIblFromHdr, which is itself null if any stage fails.
     */
    @Throws(IOException::class)
    fun loadHdrIbl(fullpath: String?): IblBundle? {
        if (!FileUtils.isReadableFile(fullpath)) {
            return null
        }

        val validFile = FileUtils.readFileBytes(fullpath)

        if (validFile == null) {
            return null
        }

        val buffer = ByteBuffer.wrap(validFile)

        return createIblFromHdr(buffer)
    }

    /**
     * The KTX and HDR destroy paths both log the path before destroying the bundle;
     * destroyIblOnRemove does the same without logging.
     */
    private fun destroyKtxIblAction(s: String, w2: IblBundle) {
        AppLogger.error(RenderConfig2.getTag(), "destroy ibl:$s")
        IblDestroyer.destroy(engine, w2)
    }

    private fun destroyHdrIblAction(s: String, w2: IblBundle) {
        AppLogger.error(RenderConfig2.getTag(), "destroy ibl:$s")
        IblDestroyer.destroy(engine, w2)
    }

    private fun destroyIblOnRemove(w2: IblBundle) {
        IblDestroyer.destroy(engine, w2)
    }

    private fun destroyIblTexture(texture: Texture) {
        engine.destroyTexture(texture)
    }

    private fun destroyTextureActionRun(texture: Texture) {
        engine.destroyTexture(texture)
    }

    /**
     * Overrides in RenderConfig win: a non-null path replaces fullpath, and a non-negative
     * intensity replaces the argument. The bundle comes from the shared cache, so its new
     * intensity and rotation apply to every other user of the same path, defaultIbl included.
     */
    fun loadIblWithIntensity(fullpath: String?, intensity: Float, rotation: Float): IblBundle {
        // 加载指定路径的IBL，并设置强度和旋转
        val path = RenderConfig.iblPathOverride ?: fullpath
        val ibl = loadIbl(path)
        val adjustedIntensity = if (RenderConfig.iblIntensityOverride < 0f) {
            intensity  // 没有强度覆盖时使用参数intensity
        } else {
            RenderConfig.iblIntensityOverride  // 否则使用覆盖的强度
        }
        ibl.indirectLight.setIntensity(adjustedIntensity)
        val matrix = Matrix3()
        // rotation is taken in radians and converted to the degrees that setToRotation receives;
        // for example, π/2 becomes 90° about the Y axis.
        val degree = Math.toDegrees(rotation.toDouble()).toFloat()
        matrix.setToRotation(Vector3.Y, degree)
        ibl.indirectLight.setRotation(matrix.`val`)
        return ibl
    }

    /**
     * Returns the cached asset for the (path, model id, variant) triple, or loads a new GlbAsset.
     * With sharing on, the asset uses the shared material provider; otherwise it builds its own
     * loader. A failed load releases the GlbAsset and rethrows, leaving nothing cached and no
     * counter changed except providerCreates.
     */
    fun loadGlbAsset(
        fullpath: String,
        modelId: Long,
        materialVariant: Int,
        canRemoveFunc: ValueSupplier<Boolean>
    ): FilamentAsset? {
        val key = Triple(fullpath, modelId, materialVariant)
        val cached = assetCache.get(key)
        if (cached != null) {
            return cached.asset
        }
        val sharing = RenderConfig.shareGlbMaterials && !GlbCompat.isSharingDisabled()
        val glb = GlbAsset(
            fullpath,
            engine,
            materialVariant,
            vertexFetchCache,
            if (sharing) materialProvider.getProvider() else null
        )
        if (!sharing) {
            providerCreates++
        }
        val asset = try {
            glb.load(canRemoveFunc)
        } catch (e: Throwable) {
            glb.release()
            throw e
        }
        // Because GlbAsset is Removable, canRemoveFunc later lets the asset refuse release while
        // unused.
        assetCache.add(key, glb) { v -> releaseAssetOnEvict(v) }
        assetLoads++
        activeAssets++
        if (sharing) {
            sharedAssetLoads++
        }
        logEngineEvent("asset-loaded", sharing)
        return asset
    }

    /**
     * Keeps activeAssets in step with cache evictions.
     */
    private fun releaseAssetOnEvict(f: GlbAsset) {
        f.release()
        activeAssets--
    }

    /**
     * The cast is unchecked, so a name first stored with another Disposable type gives a
     * ClassCastException where the caller uses the result. The creator runs only on a cache miss.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Disposable> getOrCreateNamedResource(name: String, creator: ValueSupplier<T>): T {
        val cached = namedResources.get(name)
        if (cached != null) {
            return cached as T
        }
        val created = creator.get()
        namedResources.add(name, created) { v -> v.dispose() }
        return created
    }

    /**
     * Destroys everything cached, regardless of usage. The four unregistered caches are handled by
     * name, named resources are trimmed before they are destroyed, and the texture pool is drained
     * after textureCache because that cache's destroy callbacks can recycle textures into the
     * pool.
     */
    fun releaseAllCaches() {
        textureMemoryTracker.clear()
        val v = materialInstanceCache
        val mesh = meshCache
        val entity = entityCache
        v.destroyAll()
        namedResources.forEachValue { value -> (value as? TrimmableResource)?.trim() }
        textureCache.destroyAll()
        texturePool.drain()
        mesh.destroyAll()
        entity.destroyAll()
        for (c in resourceCaches) {
            c.destroyAll()
        }
        for (c in multiCaches) {
            c.destroyAll()
        }
        // After this, the registered caches are no longer reached by releaseUnusedResources,
        // resetCacheUsage or a later releaseAllCaches.
        resourceCaches.clear()
        multiCaches.clear()
    }

    /**
     * Frees every entry whose usage count has stayed at zero since the last resetCacheUsage,
     * except ResourceCache values that are Removable and whose canRemove returns false. Unused
     * named resources are trimmed first and then released along with the registered caches.
     */
    fun releaseUnusedResources() {
        val v = materialInstanceCache
        val textures = textureCache
        val mesh = meshCache
        val entity = entityCache
        v.releaseUnused()
        namedResources.forEachUnused { value -> (value as? TrimmableResource)?.trim() }
        textures.releaseUnused()
        mesh.releaseUnused()
        entity.releaseUnused()
        for (c in resourceCaches) {
            c.releaseUnused()
        }
        for (c in multiCaches) {
            c.releaseUnused()
        }
    }

    /**
     * Zeroes usage counts, so the next releaseUnusedResources frees whatever is not touched in
     * between. The multi cache also throws here if any of its entries is still checked out.
     */
    fun resetCacheUsage() {
        materialInstanceCache.resetUsage()
        textureCache.resetUsage()
        meshCache.resetUsage()
        entityCache.resetUsage()
        for (entry in resourceCaches) {
            entry.resetUsage()
        }
        for (entry in multiCaches) {
            entry.resetUsage()
        }
    }

    /**
     * Duplicate registration is ignored, so the loops never destroy a cache twice. ResourceCache
     * does not override equals, so this checks identity.
     */
    fun <K, V> registerResourceCache(r: ResourceCache<K, V>) {
        if (!resourceCaches.contains(r)) {
            resourceCaches.add(r)
        }
    }

    fun <K, V> registerMultiCache(r: MultiResourceCache<K, V>) {
        if (!multiCaches.contains(r)) {
            multiCaches.add(r)
        }
    }

    /**
     * Reads the default KTX from assets and sets its intensity to 30000. loadIblWithIntensity can
     * change that later, because loadIbl returns this same bundle for default paths.
     */
    fun loadDefaultIbl() {
        val bytes = FileBytesLoader.load(getMaterialsPath(), context)
        defaultIbl = KTXLoader.createIndirectLight(engine, bytes).let {
            IblBundle(it, null, null)
        }
        defaultIbl.indirectLight.setIntensity(30000f)
    }

    /**
     * This and the other count helpers below run only as statePrint, which ResourceCache.add calls
     * on every tenth add while logging is enabled.
     */
    private fun logMaterialCount(cache: ResourceCache<*, *>) {
        AppLogger.error(
            RenderConfig2.getTag(),
            "mat count:${cache.items.size}"
        )
    }

    private fun logIdTextureStats(cache: ResourceCache<Long, TextureEntry>) {
        var totalsize = 0
        for (e in cache.items) {
            totalsize += e.value.value.size
        }
        AppLogger.error(RenderConfig2.getTag(), "current texture count:${cache.items.size},totalsize:${totalsize / 1024f / 1024f}MB")
    }

    private fun logRenderableCount(cache: ResourceCache<*, *>) {
        AppLogger.error(
            RenderConfig2.getTag(),
            "current renderable count:${cache.items.size}"
        )
    }

    private fun logLightCount(cache: ResourceCache<*, *>) {
        AppLogger.error(
            RenderConfig2.getTag(),
            "current light count:${cache.items.size}"
        )
    }

    private fun logCameraCount(cache: ResourceCache<*, *>) {
        AppLogger.error(
            RenderConfig2.getTag(),
            "current camera count:${cache.items.size}"
        )
    }

    private fun logOrthoCameraCount(cache: ResourceCache<*, *>) {
        AppLogger.error(
            RenderConfig2.getTag(),
            "current orth cameras count:${cache.items.size}"
        )
    }

    private fun logMeshStats(cache: ResourceCache<Long, MeshBuffers>) {
        var totalVerticeCount = 0
        var totalPrimitiveCount = 0
        for (entry in cache.items.values) {
            totalVerticeCount += entry.value.verticeCount
            totalPrimitiveCount += entry.value.primitiveCount
        }
        AppLogger.error(RenderConfig2.getTag(), "current mesh count:${cache.items.size},totalVerticeCount:$totalVerticeCount,totalPrimitiveCount:$totalPrimitiveCount")
    }

    private fun logVertexBufferCount(cache: ResourceCache<*, *>) {
        AppLogger.error(
            RenderConfig2.getTag(),
            "vertex buffer count:${cache.items.size}"
        )
    }

    /**
     * Logs the running GLB counters. The total provider count adds the loads that built their own
     * loader to the shared provider's own creation count.
     */
    private fun logEngineEvent(
        event: String,
        sharing: Boolean
    ) {
        AppLogger.warn(
            RenderConfig2.getTag(),
            "glbMaterials event=$event engine=${System.identityHashCode(engine)} " +
                "family=current sharing=$sharing " +
                "providerCreates=${providerCreates + materialProvider.createCount} " +
                "sharedProviderCreates=${materialProvider.createCount} " +
                "assetLoads=$assetLoads sharedAssetLoads=$sharedAssetLoads " +
                "activeAssets=$activeAssets gpuBytes=unavailable"
        )
    }

    /**
     * Sets an orthographic box of ±half the world size, with near plane 1 and far plane
     * DEFAULT_SCALE; for example, 1920 × 1080 gives x from -960 to 960 and y from -540 to 540. The
     * camera sits at defaultCameraPosition, looks straight down -Z, and has +Y up.
     */
    fun configureOrthoCamera(camera: Camera, wolrdWidth: Float, worldHeight: Float) {
        val halfH = worldHeight / 2.0
        val halfW = wolrdWidth / 2.0
        camera.setProjection(
            Camera.Projection.ORTHO,
            -halfW, halfW,
            -halfH, halfH,
            1.0, DEFAULT_SCALE.toDouble()
        )
        // The target is the eye offset by (0, 0, -4), which is the origin when the eye is at (0,
        // 0, 4).
        val eye = Vector3(defaultCameraPosition)
        val up = Vector3(0f, 1f, 0f)
        val direction = Vector3(0f, 0f, -4f)
        val center = Vector3()
        center.set(eye).add(direction)
        camera.lookAt(
            eye.x.toDouble(), eye.y.toDouble(), eye.z.toDouble(),
            center.x.toDouble(), center.y.toDouble(), center.z.toDouble(),
            up.x.toDouble(), up.y.toDouble(), up.z.toDouble()
        )
    }

    fun getSkyboxInstance(): Skybox {
        return skybox
    }

    /**
     * Returns an obtained BlitEntity to the pool. Recycling one that was not obtained, or was
     * never cached, throws.
     */
    fun recycleBlitEntity(data: BlitEntity) {
        blitEntityCache.recycle(data)
    }

    /**
     * Hands out a free cached quad with exactly these corners, or builds a new one. A new entry
     * starts out checked out, so every BlitEntity returned here must go back through
     * recycleBlitEntity before the next flush; otherwise that flush's resetUsage throws.
     */
    fun obtainBlitEntity(lefttop: Vertex2D, leftbottom: Vertex2D, rightbottom: Vertex2D, righttop: Vertex2D): BlitEntity {
        val key = Entity2DToken(lefttop, leftbottom, rightbottom, righttop)
        val cached = blitEntityCache.obtain(key)
        if (cached != null) {
            return cached
        }
        val decl = VertexBuffer.Builder()
            .vertexCount(4)
            .bufferCount(1)
            .attribute(
                VertexBuffer.VertexAttribute.POSITION,
                0,
                VertexBuffer.AttributeType.FLOAT2,
                0,
                16
            )
            .attribute(
                VertexBuffer.VertexAttribute.UV0,
                0,
                VertexBuffer.AttributeType.FLOAT2,
                8,
                16
            )
            .build(engine)
        val verts = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder())
            .putVector4(lefttop)
            .putVector4(leftbottom)
            .putVector4(rightbottom)
            .putVector4(righttop)
            .flip()
        decl.setBufferAt(engine, 0, verts)
        val entity = EntityManager.get().create()
        if (entity == 0) {
            throw IllegalStateException("failed to create entity")
        }
        // The renderable has geometry only and no material, and it is never culled or involved in
        // shadows. The corners carry their own positions and UVs.
        RenderableManager.Builder(1)
            .culling(false)
            .castShadows(false)
            .receiveShadows(false)
            .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, decl, quadIndxBufferGpu)
            .build(engine, entity)
        val blit = BlitEntity()
        blit.entity = entity
        blit.quadBlitInvertTextureBuffer = decl
        // The callback ignores its argument and destroys the captured blit, which is the same
        // object.
        blitEntityCache.add(key, blit) { blit.destroy() }
        return blit
    }

    /**
     * Cached per world size and UI rectangle; RectF compares and hashes by its four coordinates.
     */
    fun getUiVertexBuffer(uiBound: RectF, worldCoordinate: WorldCoordinates): VertexBuffer {
        val token = VBToken(worldCoordinate.getLeft(), worldCoordinate.getTop(), uiBound)
        val cached = vertexBufferCache.get(token)
        if (cached != null) {
            return cached
        }
        val buffer = createUiVertexBuffer(uiBound, worldCoordinate)
        vertexBufferCache.add(token, buffer) { v -> destroyVertexBufferAlias(v) }
        return buffer
    }

    /**
     * Maps the UI rectangle into world space through worldCoordinate.mapRect and builds an
     * uncached quad with the same layout and UV flip as createGradientTextureBuffer.
     */
    fun createUiVertexBuffer(uiBound: RectF, worldCoordinate: WorldCoordinates): VertexBuffer {
        val worldBounds = worldCoordinate.mapRect(uiBound)
        val uvRect = RectF(0f, 1f, 1f, 0f)
        val decl = VertexBuffer.Builder()
            .vertexCount(4)
            .bufferCount(1)
            .attribute(
                VertexBuffer.VertexAttribute.POSITION,
                0,
                VertexBuffer.AttributeType.FLOAT2,
                0,
                16
            )
            .attribute(
                VertexBuffer.VertexAttribute.UV0,
                0,
                VertexBuffer.AttributeType.FLOAT2,
                8,
                16
            )
            .build(engine)
        val verts = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder())
            .putVector4(Vertex2D(worldBounds.left, worldBounds.top, uvRect.left, uvRect.top))
            .putVector4(Vertex2D(worldBounds.left, worldBounds.bottom, uvRect.left, uvRect.bottom))
            .putVector4(Vertex2D(worldBounds.right, worldBounds.bottom, uvRect.right, uvRect.bottom))
            .putVector4(Vertex2D(worldBounds.right, worldBounds.top, uvRect.right, uvRect.top))
            .flip()
        decl.setBufferAt(engine, 0, verts)
        return decl
    }

    /**
     * Textures are cached per URL and frame time, so the same video at two times gives two
     * textures. A frame that cannot be loaded makes this throw.
     */
    fun loadUrlTexture(url: String, width: Int, height: Int, time_ms: Long = 0L): Texture {
        val token = StringTT(url, time_ms)
        val cached = textureCache.get(token)
        if (cached != null) {
            return cached
        }
        val size = MySize(width, height)
        val maxSize = MediaFrameCache.frameSizeLimit
        // The frame is scaled down to fit within MediaFrameCache.frameSizeLimit on both sides before
        // loading.
        val fitted = BitmapUtils.fitSize(size, maxSize, maxSize)
        val bitmap = MediaFrameCache.getInstance().loadFrame(url, time_ms, Dimensions(fitted.width, fitted.height))
            ?: throw IllegalStateException("failed to load bitmap for texture of path:$url")
        val texture = BitmapTextures.createTexture(BitmapTransforms.toTextureBitmap(bitmap), engine, false)
        textureCache.add(token, texture) { v -> destroyTexture(v) }
        return texture
    }

    /**
     * Cached per (w, h) pair. PointF compares by value, so equal sizes share one camera.
     */
    private fun getOrthoCamera(w: Float, h: Float): Camera {
        val pf = PointF(w, h)
        val r = orthoCameraCache.get(pf)
        if (r != null) {
            return r
        }
        return engine.createCamera(engine.entityManager.create()).apply {
            configureOrthoCamera(this, w, h)
            orthoCameraCache.add(pf, this) { cam -> destroyOrthoCameraAlias(cam) }
        }
    }

    /**
     * A null CameraInfo falls back to the default orthographic camera. Cameras are cached per
     * CameraInfo, so a cached camera keeps the aspect ratio of the worldCoordinate it was first
     * built with.
     */
    fun getCamera(cameraInfo: CameraInfo?, worldCoordinate: WorldCoordinates): Camera {
        if (cameraInfo == null) {
            return this.getDefaultCamera(worldCoordinate)
        }
        val r = cameraCache.get(cameraInfo)
        if (r != null) {
            return r
        }
        return engine.createCamera(engine.entityManager.create()).apply {
            configureCamera(this, cameraInfo, worldCoordinate)
            cameraCache.add(cameraInfo, this) { cam -> destroyCameraAlias(cam) }
        }
    }

    /**
     * Takes eye, target and up from createCamera's pose, and sets exposure from info.exposure as
     * aperture, shutter speed and sensitivity. An orthographic info uses its own world size, near
     * plane and far plane. Otherwise, a vertical field of view uses the world's width over height;
     * for example, 1920 / 1080 ≈ 1.78.
     */
    fun configureCamera(camera: Camera, info: CameraInfo, worldCoordinate: WorldCoordinates) {
        val pose = createCamera(info, worldCoordinate)
        val eye = pose.position
        val target = pose.target
        val up = pose.up
        val exposure = info.exposure
        camera.setExposure(exposure.x, exposure.y, exposure.z)
        if (info.isOrth) {
            val halfW = info.worldWidth / 2.0
            val halfH = info.worldHeight / 2.0
            camera.setProjection(
                Camera.Projection.ORTHO,
                -halfW,
                halfW,
                -halfH,
                halfH,
                info.nearPlane.toDouble(),
                info.farPlane.toDouble()
            )
        } else {
            camera.setProjection(
                info.fov.toDouble(),
                (worldCoordinate.getWidth() / worldCoordinate.getHeight()).toDouble(),
                info.nearPlane.toDouble(),
                info.farPlane.toDouble(),
                Camera.Fov.VERTICAL
            )
        }
        camera.lookAt(
            eye.x.toDouble(), eye.y.toDouble(), eye.z.toDouble(),
            target.x.toDouble(), target.y.toDouble(), target.z.toDouble(),
            up.x.toDouble(), up.y.toDouble(), up.z.toDouble()
        )
    }

    /**
     * Keyed store of engine objects, each with its own destroy callback and a usage count that
     * resetUsage zeroes and get raises; releaseUnused then destroys whatever stayed at zero. Most
     * methods are synchronized on the cache, but removeKey and setOnStateChange are not.
     */
    inner class ResourceCache<Key, T>(private val statePrint: ActionCallback<ResourceCache<Key, T>>) {
        private var onStateChange: ActionCallback<ResourceCache<Key, T>>? = null
        private var addCount = 0
        /**
         * Read directly, without the lock, by the manager's hooks, trim code and log code.
         */
        val items = HashMap<Key, CacheEntry<Key, T>>()

        /**
         * A new entry starts with usage 1, so it survives the finish of the frame it was added in.
         * Example: added after flush, count 1, kept at finish; the next flush sets it to 0; if it
         * is not looked up, it is destroyed at that frame's finish.
         */
        @Synchronized
        fun add(id: Key, r: T, onDestroy: ActionCallback<T>) {
            val entry = CacheEntry(r, 1, id, onDestroy)
            // addCount advances only while logging is on, because && skips the increment
            // otherwise.
            if (RenderConfig2.isLogEnabled() && ++addCount % 10 == 0) {
                statePrint.doAction(this)
            }
            // An existing entry under id is overwritten without its onDestroy running.
            items[id] = entry
        }

        @Synchronized
        fun resetUsage() {
            for (entry in items.values) {
                entry.usedCount = 0
            }
        }

        /**
         * Runs every destroy callback regardless of usage or canRemove, then empties the map.
         */
        @Synchronized
        fun destroyAll() {
            for (entry in items.values) {
                entry.onDestroy.doAction(entry.value)
            }
            items.clear()
        }

        /**
         * Runs the destroy callback only when the key was present.
         */
        @Synchronized
        fun remove(id: Key) {
            val entry = items.remove(id)
            if (entry != null) {
                entry.onDestroy.doAction(entry.value)
            }
        }

        /**
         * An entry is freed when its usage count is zero and, for Removable values, canRemove also
         * returns true.
         */
        @Synchronized
        fun releaseUnused() {
            // The hook runs before the scan, so any counts it raises or entries it removes already
            // affect this pass.
            onStateChange?.doAction(this)
            val released = ArrayList<Key>()
            for ((key, entry) in items) {
                var release = entry.usedCount == 0
                if (release && entry.value is Removable) {
                    release = (entry.value as Removable).canRemove()
                }
                if (release) {
                    released.add(key)
                    entry.onDestroy.doAction(entry.value)
                    if (RenderConfig2.isLogEnabled()) {
                        AppLogger.error(RenderConfig2.getTag(), "destroy resource:${entry.value} on end")
                    }
                }
            }
            // Keys are removed after the loop because removing them inside the map iteration would
            // throw ConcurrentModificationException.
            for (key in released) {
                removeKey(key, 1)
            }
        }

        @Synchronized
        fun forEachValue(action: (T) -> Unit) {
            for (entry in items.values) {
                action(entry.value)
            }
        }

        /**
         * Applies the same rule as releaseUnused, but only visits the values and destroys nothing.
         */
        @Synchronized
        fun forEachUnused(action: (T) -> Unit) {
            for (entry in items.values) {
                var unused = entry.usedCount == 0
                if (unused && entry.value is Removable) {
                    unused = (entry.value as Removable).canRemove()
                }
                if (unused) {
                    action(entry.value)
                }
            }
        }

        @Synchronized
        fun get(id: Key): T? {
            val entry = items[id]
            if (entry != null) {
                entry.usedCount = entry.usedCount + 1
                return entry.value
            }
            return null
        }

        // Retries by scanning for an equal key when the key's hash changed after insertion.
        fun removeKey(key: Key, count: Int) {
            // Tries at most 10 times in total; each failed attempt is logged before the scan for
            // an equal key.
            if (items.remove(key) == null && count < 10) {
                AppLogger.error(RenderConfig2.getTag(), "hash is changed,so cannot remove it:$key,trycount:$count")
                for (existing in items.keys) {
                    if (existing == key) {
                        removeKey(existing, count + 1)
                        return
                    }
                }
            }
        }

        fun setOnStateChange(callback: ActionCallback<ResourceCache<Key, T>>?) {
            onStateChange = callback
        }
    }

    /**
     * Texture key that is equal whenever the gradient keys are equal; isRetainable is not part of
     * equality.
     */
    class DrawGradientTT(val param: SolidLayer.GradientTextureKey) : TokenBase() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as DrawGradientTT
            if (param != other.param) return false
            return true
        }

        override fun hashCode(): Int {
            return param.hashCode()
        }
    }

    /**
     * A quad renderable and its own vertex buffer, pooled in blitEntityCache. destroy frees both
     * and then the entity id, and throws for an entity of 0.
     */
    inner class BlitEntity {
        var entity = 0
        lateinit var quadBlitInvertTextureBuffer: VertexBuffer

        fun destroy() {
            if (entity == 0) {
                throw IllegalStateException("blitToEntity is 0")
            }
            engine.destroyVertexBuffer(quadBlitInvertTextureBuffer)
            engine.destroyEntity(entity)
            EntityManager.get().destroy(entity)
        }
    }

    /**
     * Key made of four corner vertices; equality and hashing depend on Vertex2D's own equals and
     * hashCode.
     */
    class Entity2DToken(
        val lefttop: Vertex2D,
        val leftbottom: Vertex2D,
        val rightbottom: Vertex2D,
        val righttop: Vertex2D
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as Entity2DToken
            if (lefttop != other.lefttop) return false
            if (leftbottom != other.leftbottom) return false
            if (rightbottom != other.rightbottom) return false
            if (righttop != other.righttop) return false
            return true
        }

        override fun hashCode(): Int {
            var result = lefttop.hashCode()
            result = 31 * result + leftbottom.hashCode()
            result = 31 * result + rightbottom.hashCode()
            result = 31 * result + righttop.hashCode()
            return result
        }
    }

    /**
     * Owns one loaded FilamentAsset and the AssetLoader that made it. Given no provider, it
     * builds, and later destroys, its own UbershaderLoader; given a provider, it leaves that
     * provider alone.
     */
    class GlbAsset(
        private val path: String,
        private val engine: Engine,
        private val materialVariant: Int,
        private val vertexFetchCache: GlbUtils.ByteCache,
        provider: MaterialProvider?
    ) : Removable {
        lateinit var asset: FilamentAsset
        private var canRemoveFunc: ValueSupplier<Boolean>? = null
        private val ownLoader: UbershaderLoader? = if (provider == null) UbershaderLoader(engine) else null
        private val assetLoader = AssetLoader(engine, provider ?: checkNotNull(ownLoader), EntityManager.get())
        private val normalizeSkinningWeights = true
        private val recomputeBoundingBoxes = true

        /**
         * Before load, or with no supplier, the asset may always be removed.
         */
        override fun canRemove(): Boolean {
            return canRemoveFunc?.get() ?: true
        }

        /**
         * Reads the file, optionally rewrites it through vertexFetchCache, creates the asset for
         * materialVariant and loads its resources. A missing or empty file throws. Any later
         * failure destroys the half-built asset and rethrows, and asset is set only on success.
         */
        fun load(canRemoveFunc: ValueSupplier<Boolean>): FilamentAsset {
            this.canRemoveFunc = canRemoveFunc
            AppLogger.error(RenderConfig2.getTag(), "start to load glb from path:$path")
            val bytes = GlbUtils.readFile(path)
            if (bytes != null && bytes.size >= 1) {
                val start = SystemClock.elapsedRealtime()
                val prepared = if (GlbCompat.skipVertexFetchPreparation()) {
                    bytes
                } else {
                    vertexFetchCache.optimizeCached(bytes)
                }
                // changed is an identity check: it is true only when the cache returned a
                // different array.
                AppLogger.error(
                    RenderConfig2.getTag(),
                    "vertex fetch preparation changed=${prepared !== bytes} ms=${SystemClock.elapsedRealtime() - start}"
                )
                val loaded = assetLoader.createAssetFromBinary(ByteBuffer.wrap(prepared), materialVariant)
                    ?: throw IllegalStateException("failed to load asset for path:$path")
                try {
                    // The named flags normalize skinning weights and recompute bounding boxes; the
                    // fourth flag is false.
                    val loader = ResourceLoader(engine, normalizeSkinningWeights, recomputeBoundingBoxes, false)
                    AppLogger.error(RenderConfig2.getTag(), "start to load fiasset $path")
                    try {
                        if (!loader.loadResourcesChecked(loaded)) {
                            throw IllegalStateException("Failed to load GLB resources: $path")
                        }
                    } finally {
                        // The resource loader is evicted and destroyed whether loading succeeded
                        // or not.
                        loader.evictResourceData()
                        loader.destroy()
                    }
                    // Bone matrices are updated before releaseSourceData frees the parsed glTF
                    // source data.
                    loaded.animator.updateBoneMatrices()
                    loaded.releaseSourceData()
                    asset = loaded
                    return loaded
                } catch (e: Throwable) {
                    // Destroys the asset through the same loader that created it before the error
                    // propagates.
                    assetLoader.destroyAsset(loaded)
                    throw e
                }
            }
            throw IllegalStateException("failed to read glb from path:$path")
        }

        /**
         * The asset is destroyed only if load succeeded. The AssetLoader goes next, and the
         * private UbershaderLoader, if any, goes last.
         */
        fun release() {
            if (this::asset.isInitialized) {
                assetLoader.destroyAsset(asset)
            }
            assetLoader.destroy()
            ownLoader?.destroyMaterials()
            ownLoader?.destroy()
        }
    }

    /**
     * Vertex and index buffers filled by callers of createMeshBuffers, plus the counts that
     * logMeshStats sums.
     */
    class MeshBuffers {
        var vertexBuffer: VertexBuffer? = null
        var indexBuffer: IndexBuffer? = null
        var verticeCount = 0
        var primitiveCount = 0
        private var reserved = -1

        /**
         * A second call finds both fields null and only zeroes the counts again.
         */
        fun destroy(engine: Engine) {
            vertexBuffer?.let {
                engine.destroyVertexBuffer(it)
                vertexBuffer = null
            }
            indexBuffer?.let {
                engine.destroyIndexBuffer(it)
                indexBuffer = null
            }
            verticeCount = 0
            primitiveCount = 0
        }

        /**
         * Valid only with at least one vertex and one primitive; destroy makes it invalid.
         */
        fun isValid(): Boolean {
            return verticeCount > 0 && primitiveCount > 0
        }
    }

    /**
     * size is fixed at creation as width × height × 4 of mip level 0; for example, 1024 × 512
     * gives 2097152 bytes. canRelease starts false, so a new entry cannot be trimmed until
     * onFinishUseIdTexture is called for it.
     */
    class TextureEntry(val texture: Texture, val priority: Int, val clsname: String) {
        var canRelease = false
        val size: Int = texture.getWidth(0) * texture.getHeight(0) * 4
    }

    /**
     * Pool that allows several resources under one key, each checked out by obtain and returned by
     * recycle. keysByData maps each resource back to its key, so the same object can be added only
     * once. None of its methods are synchronized.
     */
    inner class MultiResourceCache<Key, T>(private val name: String) {
        var onStateChange: ActionCallback<MultiResourceCache<Key, T>>? = null
        private val byKey = HashMap<Key, ArrayList<MultiEntry<Key, T>>>()
        private val keysByData = HashMap<T, Key>()

        /**
         * Adding an object that is already present throws before anything changes.
         */
        fun add(id: Key, r: T, onDestroy: ActionCallback<T>) {
            val entry = MultiEntry(r, 1, id, onDestroy)
            if (keysByData[r] != null) {
                throw IllegalStateException("data already exists")
            }
            keysByData[r] = id
            var list = byKey[id]
            if (list == null) {
                list = ArrayList()
                byKey[id] = list
            }
            list.add(entry)
        }

        /**
         * Zeroes usage counts but throws on any entry still checked out, so every obtain must be
         * matched by a recycle before the next flush.
         */
        fun resetUsage() {
            for (list in byKey.values) {
                for (entry in list) {
                    entry.usedCount = 0
                    if (entry.duringUsed) {
                        throw IllegalStateException("res is not recycled,class:${entry.value}")
                    }
                }
            }
        }

        fun destroyAll() {
            for (list in byKey.values) {
                for (entry in list) {
                    entry.onDestroy.doAction(entry.value)
                }
            }
            byKey.clear()
            keysByData.clear()
        }

        /**
         * Destroys entries unused since resetUsage, prunes keys whose lists became empty, and
         * forgets the destroyed objects in keysByData. Empty keys are removed after the loop so
         * byKey is not changed while it is being iterated.
         */
        fun releaseUnused() {
            onStateChange?.doAction(this)
            val released = ArrayList<T>()
            val emptyKeys = ArrayList<Key>()
            for ((key, list) in byKey) {
                ListUtils.removeWhere(list) { entry ->
                    if (entry.usedCount == 0) {
                        entry.onDestroy.doAction(entry.value)
                        released.add(entry.value)
                        if (RenderConfig2.isLogEnabled()) {
                            AppLogger.error(RenderConfig2.getTag(), "$name destroy resource:${entry.value} on end")
                        }
                        true
                    } else {
                        false
                    }
                }
                if (list.size == 0) {
                    emptyKeys.add(key)
                }
            }
            for (key in emptyKeys) {
                byKey.remove(key)
            }
            for (value in released) {
                keysByData.remove(value)
            }
        }

        /**
         * Returns the first free entry for the key and checks it out. Returns null when the key is
         * unknown or all its entries are out, which makes obtainBlitEntity build another.
         */
        fun obtain(id: Key): T? {
            val list = byKey[id] ?: return null
            val entry = list.firstOrNull { !it.duringUsed } ?: return null
            entry.duringUsed = true
            entry.usedCount = entry.usedCount + 1
            return entry.value
        }

        /**
         * Throws for an object that is not in the pool or has already been returned.
         */
        fun recycle(data: T) {
            val id = keysByData[data] ?: throw IllegalStateException("data 2 id failed")
            val list = byKey[id] ?: throw IllegalStateException("failed to find token on recycle")
            for (entry in list) {
                if (entry.value == data) {
                    if (!entry.duringUsed) {
                        throw IllegalStateException("data is not used")
                    }
                    entry.duringUsed = false
                    return
                }
            }
            throw IllegalStateException("failed to recycle data")
        }
    }

    /**
     * duringUsed defaults to true because add is called for an object that has just been handed to
     * a caller.
     */
    class MultiEntry<Key, T>(
        val value: T,
        var usedCount: Int,
        val key: Key,
        val onDestroy: ActionCallback<T>,
        var duringUsed: Boolean = true
    )

    /**
     * add always passes 1 as usedCount; see ResourceCache.add.
     */
    class CacheEntry<Key, T>(
        val value: T,
        var usedCount: Int,
        val key: Key,
        val onDestroy: ActionCallback<T>
    )

    /**
     * isUsed and timeStamp default to "used" and the current time, as createScene expects for a
     * fresh scene.
     */
    data class SceneRef(
        val scene: FilamentRenderer,
        var refCount: Int,
        var isUsed: Boolean = true,
        var timeStamp: Long = System.nanoTime()
    )

    /**
     * Texture key made of path and frame time in milliseconds; for example, the same path at 0 and
     * 40 gives two keys.
     */
    class StringTT(val fullpath: String, val time_ms: Long) : TokenBase() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as StringTT
            if (fullpath != other.fullpath) return false
            return time_ms == other.time_ms
        }

        override fun hashCode(): Int {
            return fullpath.hashCode() * 31 + time_ms.hashCode()
        }
    }

    /**
     * isRetainable lets updateTextureMemoryTracking keep a used texture past finish; it stays
     * false unless a caller sets it.
     */
    open class TokenBase {
        var isRetainable = false
    }

    /**
     * Vertex-buffer key made of world size and UI rectangle. The floats compare with ==, so NaN
     * sizes never match.
     */
    class VBToken(val worldW: Float, val worldH: Float, val uiBound: RectF) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as VBToken
            if (worldW == other.worldW && worldH == other.worldH) {
                return uiBound == other.uiBound
            }
            return false
        }

        override fun hashCode(): Int {
            return (worldW.hashCode() * 31 + worldH.hashCode()) * 31 + uiBound.hashCode()
        }
    }

    /**
     * The native libraries load in the companion's initializer, so they are loaded once, when the
     * class is first used and before any Engine call.
     */
    companion object DEFAULTS {

        init {
            try {
                System.loadLibrary("filament-jni")
                System.loadLibrary("gltfio-jni")
                System.loadLibrary("filament-utils-jni")
            } catch (ex: UnsatisfiedLinkError) {
                // A build without the native libraries (the JVM host) runs without them, as
                // MakerHub.loadNativeLibs does.
                AppLogger.error("Filament3DManager", ex)
            }
        }

        /**
         * createLight accepts only these three values, checked as the range 1 to 3.
         */
        val LIGHT_TYPE_SUN = 1
        val LIGHT_TYPE_POINT = 2
        val LIGHT_TYPE_SPOT = 3
        /**
         * Eye position for configureOrthoCamera. The plane z = 0 lies 4 units in front of it,
         * beyond the near plane at 1.
         */
        val defaultCameraPosition = Vector3(0f, 0f, 4f)
    }

}
