/*
 * Renders a scene tree with a Filament engine onto a FrameSurface-backed swap chain, or onto
 * rotating offscreen renderers, and then copies the frame into a Bitmap or passes it to a capture
 * encoder. configure must run first. It allocates the PixelBuffer, creates the scene, view, camera
 * and renderer, and builds the FrameSurface whose Surface feeds the main swap chain. renderScene
 * prepares the tree and draws its cached texture as a blit entity. It then reads pixels at once or
 * defers the work to pendingUpload/pendingDownload, which flushPending runs before later frames or
 * on fence completion. release destroys the swap chains, the surface holder, the pixel buffer and
 * the Filament objects in that order.
 */
package app.render2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.opengl.Matrix
import android.os.SystemClock
import android.view.Surface
import analytics.BitmapPool
import analytics.PerfRegistry
import animation.keyframe.SceneHost
import animation.keyframe.WorldCoordinates
import app.graph.BitmapTransforms
import app.graph.SceneNode
import app.graph.ViewNode
import app.graph.createIdentityMatrix
import app.pixelbuffer.PixelBuffer
import app.render.GroupRenderNode
import app.util2.AppLogger
import app.util2.BitmapUtils
import app.util2.CancelToken
import com.airbnb.lottie.model.DrawRequest
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.SwapChain
import com.google.android.filament.Texture
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.sellelix.math.Vector3
import com.elrirel.data.MySize

/**
 * Renders a scene tree with Filament into an off-screen surface and reads the pixels
 * back into a Bitmap for export.
 */
class FilamentRenderer(val layerManager:Filament3DManager) : SceneHost {
    private var threadId =0L
    private val  transform = FloatArray(16)
    lateinit var  scene:Scene
    lateinit var  view:View
    lateinit var  renderer:Renderer
    lateinit var  camera:Camera
    private var composition: DrawRequest?=null
    val engine:Engine = layerManager.engine
    private val pixelBufferPool: PixelBufferPool = layerManager.materials
    private lateinit  var  worldCoordinate: WorldCoordinates
    private var  swapChain:SwapChain?=null
    private var  surface:Surface?=null
    private val scale = 2.0f
    private var  fullPath:String?=null
    /**
     * Default light intensity handed to createParams until loadEnvironment replaces it.
     */
    private var intensity = 30000f
    private var rotation = 0f

    /**
     * Created once by configure, which throws if it is already set. updateFrame and attachTexture
     * on it bring the latest swap-chain frame into the pixel buffer's context before any read.
     */
    private var surfaceHolder: FrameSurface? = null
    lateinit var pixelBuffer:PixelBuffer

    init {
        Matrix.setIdentityM(transform, 0)
    }

    private val viewDirection = Vector3(0f, 0f, -1f)
    private val retainedObjects = ArrayList<Any>()

    /**
     * Must run before any rendering, on the thread that will render. Sizes come from the world
     * width and height truncated to Int, so a width of 1080.7 gives a 1080-pixel buffer and
     * viewport.
     */
    fun configure(worldCoordinate: WorldCoordinates) {
        threadId = Thread.currentThread().id
        this.worldCoordinate = worldCoordinate
        val rw = worldCoordinate.getWidth().toInt()
        val rh = worldCoordinate.getHeight().toInt()
        allocPixelBuffer2(rw,rh)
        pixelBuffer.makeCurrent()
        pixelBuffer.releaseCurrent()
        // Scene, view and camera must exist before setupView and setupCamera use them, so this
        // order cannot be swapped.
        createObjects()
        setupView()
        setupCamera()
        view.setViewport(Viewport(0,0,rw,rh))

        // A second configure reaches this check with surfaceHolder already set and throws
        // IllegalStateException.
        if(surfaceHolder != null)error("surface is not null")
        // The FrameSurface and its swap chain are created while the pixel buffer's context is
        // current, and that context is released again at the end.
        pixelBuffer.makeCurrent()
        surfaceHolder = FrameSurface()
        surfaceHolder!!.setBufferSize(rw, rh)
        // Any earlier main swap chain is destroyed before a new one replaces it.
        swapChain?.also {
            engine.destroySwapChain(it)
        }
        surface = Surface(surfaceHolder!!.surfaceTexture)
        swapChain = engine.createSwapChain(surface!!, 1L)
        pixelBuffer.releaseCurrent()
    }





    fun allocPixelBuffer2(contentWidth:Int,contentHeight:Int){
         pixelBuffer = PixelBuffer.allocPixelBuffer(contentWidth,contentHeight,false)
    }

    // Timing stats by stage name
    private val timings = java.util.HashMap<String, analytics.PerfStat>()

    /**
     * Does nothing when PerfRegistry is disabled. Otherwise it keeps one PerfStat per tag, created
     * on first use with the name "export_" plus the tag (for example "export_prepare"). startMs
     * must come from SystemClock.elapsedRealtime, because the elapsed time is measured against
     * that clock.
     */
    private fun recordTiming(tag: String, startMs: Long) {
        if (!analytics.PerfRegistry.enabled) return
        val stat = timings.getOrPut(tag) { analytics.PerfStat("export_$tag") }
        stat.addTime(SystemClock.elapsedRealtime() - startMs)
        stat.printEvery(100)
    }

    /**
     * Renders [view] on its own and, when async rendering is enabled, waits for the engine.
     */
    fun renderView(view: View) {

        // renderStandaloneView needs no beginFrame/endFrame pair. flushAndWait then blocks until
        // the engine has finished when RenderConfig.forceSync is set.
        renderer.renderStandaloneView(view)
        if (RenderConfig.forceSync) engine.flushAndWait()
    }

    fun applyCamera(camera:Camera){
        // Camera framing is delegated to layerManager with the world's left and top values.
        layerManager.configureOrthoCamera(camera, worldCoordinate.getLeft(), worldCoordinate.getTop())
    }
    /** Uses an orthographic projection sized to the world coordinates.*/
    private fun setupCamera() {
        // Aperture 20, shutter 1/300 s and ISO 100 set the camera exposure used for lit content.
        camera.setExposure(20.0f,1.0f / 300.0f,100.0f)
        // Halving gives a box centred on the origin: a left of 1080 yields x from -540 to 540,
        // with depth from 0 to 10. applyCamera then passes the camera to layerManager.
        val left = worldCoordinate.getLeft()/2.0
        val top = worldCoordinate.getTop()/2.0
        camera.setProjection(Camera.Projection.ORTHO, -left, left, -top, top , 0.0, 10.0)
        applyCamera(camera)
    }

    /** Create the scene, view, camera and renderer. */
    private fun createObjects() {
        scene = (engine!!.createScene())
        view = (engine!!.createView())
        // Opaque blending with a high-quality HDR colour buffer; the clear options below still
        // clear each frame to transparent black.
        view.setBlendMode(com.google.android.filament.View.BlendMode.OPAQUE)
        view.setRenderQuality(view.renderQuality.apply { hdrColorBuffer = View.QualityLevel.HIGH })
        camera = (engine!!.createCamera(engine!!.entityManager.create()))
        renderer = (engine!!.createRenderer())
        // Clear to transparent black at the start of every frame.
        val clearOptions = com.google.android.filament.Renderer.ClearOptions()
        clearOptions.clearColor = floatArrayOf(0f, 0f, 0f, 0f)
        clearOptions.clear = true
        renderer.setClearOptions(clearOptions)

    }

    /** Attach objects to the scene and camera to the view. */
    private fun setupView() {
       // Linear tone mapping, no anti-aliasing and disabled post-processing, together with the
       // skybox shared from layerManager.
       scene.skybox = layerManager.skybox
        view.setCamera(camera)
        view.setScene(scene)

        view.setToneMapping(com.google.android.filament.View.ToneMapping.LINEAR )

        view.setAntiAliasing(com.google.android.filament.View.AntiAliasing.NONE)

        view.isPostProcessingEnabled = false
    }




    /**
     * Returns false only when cancelled before any work, and true without drawing when the tree
     * has no entities, leaving the bitmap untouched. Otherwise it returns renderScene's result.
     * The cast throws ClassCastException for any ViewNode that is not a GroupRenderNode.
     */
    override fun readTree(sceneTree: ViewNode,bitmap: Bitmap, cancel: CancelToken): Boolean {
        if(cancel.checkCancelled())return false
        onBegin()
        val states = sceneTree.entities
        if (states.size < 1) return true
        return renderScene( bitmap,  sceneTree as GroupRenderNode,cancel)
    }

    override fun setBackground(background: DrawRequest?) {
        composition = background
    }

    /**
     * Only stores the environment path, intensity and rotation; nothing is loaded until
     * createParams is called.
     */
    override fun loadEnvironment(fullPath: String?, intensity: Float, rotation: Float) {
        if(this.fullPath != fullPath){
            this.fullPath = fullPath
        }
        this.intensity = intensity
        this.rotation = rotation
    }

    /**
     * Draws the texture letterboxed into the world-sized frame, reads the whole frame, optionally
     * flips it and crops it to the viewport. For example, if fitInside returns 800x400 for an
     * 800x800 world, then left is 0 and top is 200, and the crop keeps rows 200 to 599. Because
     * the viewport is centred, flipping before cropping does not move the crop rectangle.
     */
    override fun readTexture(texture: Texture, convertY: Boolean):Bitmap {
        // Let the current readback finish its dependencies first
        Readback.currentReadback.get()?.flushDependencies()
        // Run pending capture and readback tasks
        flushPending()
        // blitMaterialInstance is shared with renderScene, so its "color" parameter is set again
        // on every use.
        layerManager.blitMaterialInstance.setParameter("color", texture,  BitmapTextures.defaultSampler())
        val width = texture.getWidth(0)
        val height = texture.getHeight(0)
        val textureSize = MySize(width,height)
        val rw = worldCoordinate.getWidth().toInt()
        val rh = worldCoordinate.getHeight().toInt()
        val viewportSize =BitmapUtils.fitInside(textureSize,rw,rh)
        val left:Float = (worldCoordinate.getWidth() - viewportSize.width)/2f
        val top:Float = (worldCoordinate.getHeight() - viewportSize.height)/2f
        val vertexBuffer = layerManager.getUiVertexBuffer(  RectF(left,top,left+viewportSize.width,top+viewportSize.height),worldCoordinate)
        val e2 = layerManager.createMaterialRenderable(layerManager.blitMaterialInstance,  worldCoordinate,vertexBuffer)
        scene.addEntity(e2)
        // An identity transform keeps the vertex buffer's world positions as given.
        val fs = createIdentityMatrix()
        val ti2 = engine.transformManager.getInstance(e2)
        engine.transformManager.setTransform(ti2, fs)
        beginFrame()
        renderer.render(view)
        renderer.endFrame()
        // Remove renderable entities.
        scene.removeEntity(e2)
        // The renderable components and the entity id are both destroyed, so nothing from this
        // pass stays in the engine.
        engine.destroyEntity(e2)
        EntityManager.get().destroy(e2)
        val sw = worldCoordinate.getWidth().toInt()
        val sh = worldCoordinate.getHeight().toInt()
        // The pooled bitmap covers the full world size; cropping happens later.
        var result = BitmapPool.obtainArgb8888(sw,sh)
        pixelBuffer.makeCurrent()

        // Latch the rendered frame, draw it into the pixel buffer, then read it, all while the
        // context is current.
        surfaceHolder!!.updateFrame()
        surfaceHolder!!.attachTexture()
        pixelBuffer.readBitmapInternal(result)
        pixelBuffer.releaseCurrent()
        if(convertY){
            // The flipped copy replaces the original, which goes back to the pool.
            val bitmap = BitmapTransforms.flipVertical(result)
            BitmapPool.returnToPool(result)
            result = bitmap
        }

        if (viewportSize.width != sw || viewportSize.height != sh) {
            // Actual viewport屏幕上中央的区域
            val sourceBitmap = BitmapUtils.cropRect(result,left.toInt(),top.toInt(),viewportSize.width,viewportSize.height)
            // cropRect may hand back the same bitmap, so the original is pooled only when a new
            // one was made.
            if (result != sourceBitmap) {
                BitmapPool.returnToPool(result)
            }
            result = sourceBitmap
        }
        return  result
    }

    override val coordinates: WorldCoordinates get() = worldCoordinate

    override fun getContext(): Context = layerManager.context




    /**
     * Runs deferred tasks before the main swap chain starts a new frame. A refused beginFrame is
     * only logged, and callers go on to render and end the frame.
     */
    private fun beginFrame(){
        Readback.currentReadback.get()?.flushDependencies()
        flushPending()
        val beginOk = renderer.beginFrame(swapChain!!, 0)
        if (!beginOk) {
            DiagnosticTracer.current()?.log("stage=beginFrame accepted=false")
        }
    }
    fun onPrepare() {

    }
    fun onBegin() {

    }

    /**
     * The offscreen swap chains are destroyed and the engine is flushed before their renderers are
     * released, so the engine no longer uses their surfaces. Renderer-release and flush failures
     * are logged instead of stopping the teardown.
     */
    fun release() {
        swapChains.forEach {
            engine.destroySwapChain(it.second)
        }
        if(swapChains.isNotEmpty()){
            engine.flushAndWait()
        }
        swapChains.forEach {
            runCatching {
                it.first.release()
            }.onFailure {
                AppLogger.error(TAG, it)
            }
        }
        swapChains.clear()
        swapIndex = 0
        runCatching {
            flushPending()
        }.onFailure {
            AppLogger.error(TAG, it)
        }
        // The surface holder is released while the pixel buffer's context is current, before the
        // pixel buffer itself is destroyed.
        if(surfaceHolder!= null){
            pixelBuffer.makeCurrent()
            surfaceHolder!!.release()
            surfaceHolder = null
            pixelBuffer.releaseCurrent()
        }

        pixelBuffer.destroy()

        destroyResources()
    }

    /**
     * The main swap chain is destroyed and the engine waited on before its Surface is released,
     * followed by the renderer, view, scene and camera component and entity.
     */
    private fun destroyResources() {
        swapChain?.also {
            engine.destroySwapChain(it)
            this.swapChain = null
            engine.flushAndWait()
        }
        surface?.release()
        engine.destroyRenderer(renderer)
        engine.destroyView(view)
        engine.destroyScene(scene)
        engine.destroyCameraComponent(camera.entity)
        engine.entityManager.destroy(camera.entity)
    }

    // Offscreen renderers and their swap chains, used in rotation.
    private val swapChains = ArrayList<Pair<OffscreenRenderer, SwapChain>>(3)
    private var swapIndex = 0

    /** Whether a readback or one of the offscreen renderers has failed. */
    fun hasError(): Boolean {
        if (failed || pixelBuffer.hasError()) return true
        return swapChains.any { it.first.isIdle() }
    }

    /**
     * Returns false only when cancelled at entry; failures are logged and rethrown. The finally
     * block releases the tree's per-round state on both success and failure.
     */
    fun renderScene(bitmap: Bitmap,sceneTree: GroupRenderNode,cancel: CancelToken):Boolean{


        if(cancel.checkCancelled()){
            AppLogger.info(TAG,"cancel  render")
            return false
        }
        val startMs = System.currentTimeMillis()
        // The round id serves as the render-target key for prepare, completeWait, setSize,
        // finishUse and completeFrame, so all of them refer to the same pass.
        val round = SceneNode.nextRoundId()
        val cache = HashMap<String,Any>()

        val readback = Readback.currentReadback.get()

        // Capture record attached to this bitmap, if any.
        val capture = CaptureRecord.find(bitmap)
        // An offscreen slot is used only when all of these hold: legacy mode or a capture;
        // lighting enabled; a current readback whose value is this bitmap; and a bitmap size equal
        // to the truncated world size. Otherwise pair is null and the main swap chain is used.
        val pair:Pair<OffscreenRenderer,SwapChain>? = run {
            if (!(RenderConfig.legacyMode || capture != null)) return@run null
            if (!RenderConfig.lightingEnabled) return@run null
            if (readback == null) return@run null
            if (readback.value !== bitmap) return@run null
            if (bitmap.width != worldCoordinate.getWidth().toInt() ||  bitmap.height != worldCoordinate.getHeight().toInt()) return@run null
            // A capture always renders through the first slot.
            if (capture != null) swapIndex = 0
            // A slot is created lazily when the index reaches the list size, so the list holds at
            // most three entries.
            if (swapIndex == swapChains.size) {
                // If the swap chain cannot be created, release the offscreen renderer before rethrowing.
                val offscreen      = OffscreenRenderer(bitmap.width, bitmap.height)
                val chain = try {
                    val flags: Long = if (capture!=null && !view.getDynamicResolutionOptions().enabled)
                        65537L
                    else 1L
                    engine.createSwapChain(offscreen.outputSurface, flags)
                } catch (e: Throwable) {
                    try {
                        offscreen.release()
                    } catch (suppressed: Throwable) {
                        e.addSuppressed(suppressed)
                    }
                    throw e
                }
                swapChains.add(offscreen to chain!!)
            }
            swapChains[swapIndex].also {
                // Normal frames cycle 0, 1, 2, 0, while a capture computes (0+1)%1 and stays on 0.
                // The checks throw IllegalStateException if a reused slot was built for a
                // different bitmap size.
                swapIndex = (swapIndex + 1) % if (capture != null) 1 else 3
                check(it.first.width == bitmap.width  )
                check(it.first.height == bitmap.height )
            }
        }
        val offscreen: OffscreenRenderer? = pair?.first
        var renderTarget = 0L
        try {
            renderTarget = round
            val prepareStarted = SystemClock.elapsedRealtime()
            sceneTree.prepare(null, renderTarget, this, cache)
            recordTiming("prepare", prepareStarted)
            val beginWaitStarted = SystemClock.elapsedRealtime()
           
            sceneTree.completeWait(renderTarget)
            recordTiming("beginUse", beginWaitStarted)
            val earlyFlushStarted = SystemClock.elapsedRealtime()
            // Deferred tasks are flushed here only when both earlyFlush and lighting are enabled.
            if (RenderConfig.earlyFlush && RenderConfig.lightingEnabled) {
                Readback.currentReadback.get()?.flushDependencies()
                flushPending()
            }
            recordTiming("earlyFlush", earlyFlushStarted)
            val gpuHandoffStarted = SystemClock.elapsedRealtime()

            // For a capture with forced sync, the offscreen renderer is stopped here and started
            // again just before its frame begins.
            if(capture!=null && RenderConfig.forceSync){
                if(offscreen!=null)offscreen.stop()
            }

            recordTiming("gpuHandoff", gpuHandoffStarted)
            val renderStarted = SystemClock.elapsedRealtime()

            sceneTree.setSize(renderTarget, worldCoordinate.getWidth().toInt(), worldCoordinate.getHeight().toInt(), this)

            recordTiming("renderNodes", renderStarted)
            // The blit entity shows the tree's cached texture; the double !! throws if the tree
            // produced no texture.
            val e2 = layerManager.createRenderable(layerManager.blitMaterialInstance,  worldCoordinate)
            layerManager.blitMaterialInstance.setParameter("color", sceneTree.cachedTexture!!.get()!!, BitmapTextures.defaultSampler())
            scene.addEntity(e2)
            val lastFpsPassStarted = SystemClock.elapsedRealtime()
            // The offscreen path flushes deferred tasks itself and begins the frame on its slot's
            // swap chain, while the main path uses beginFrame.
            if (offscreen != null) {
                Readback.currentReadback.get()?.flushDependencies()
                flushPending()
                offscreen.start()
                renderer.beginFrame(pair!!.second, 0)
            } else {
                beginFrame()
            }
            recordTiming("beginFrame", lastFpsPassStarted)
            val renderGpuStarted = SystemClock.elapsedRealtime()
            renderer.render(view)
            recordTiming("mainRender", renderGpuStarted)

            val endFrameStarted = SystemClock.elapsedRealtime()
            renderer.endFrame()
            recordTiming("endFrame", endFrameStarted)
            // Remove renderable entities.
            scene.removeEntity(e2)
            val renderEnd = System.currentTimeMillis()
            engine.destroyEntity(e2)
            EntityManager.get().destroy(e2)
            val cancelled = System.currentTimeMillis()

            // The offscreen renderer copies into the bitmap later. The readback holds that pending
            // result, and captures also pass the capture record.
            if (offscreen != null) {
                if (capture != null) {
                    readback!!.setPending(offscreen.submitBitmapWithOutput(bitmap, capture))
                } else {
                    readback!!.setPending(offscreen.submitBitmap(bitmap))
                }
            } else {
                // On the main path a capture record means the frame goes to its encoder rather
                // than only into the bitmap.
                val captureRecord = CaptureRecord.find(bitmap)
                if (captureRecord != null) {
                    val finishTask =
                        Readback.ReadbackTask {
                            pixelBuffer.makeCurrent()
                            try {
                                surfaceHolder!!.updateFrame()
                                // The encoder must be sound before drawing. The frame is recorded
                                // as submitted only after the draw succeeds.
                                captureRecord.encoder.checkError()
                                // The capture time is converted to microseconds for the encoder.
                                // The first callback draws the latched frame and, for raw
                                // captures, also reads it flipped into the bitmap; the second
                                // releases the encoder surface.
                                pixelBuffer.encodeFrameInternal(captureRecord.encoder, TimestampUtil.toMicros(captureRecord.timeMs), {
                                    surfaceHolder!!.attachTexture()
                                    if (captureRecord.captureRawFrames) {
                                        pixelBuffer.readFlippedBitmap(bitmap)
                                    }
                                }, { pixelBuffer.releaseEncoderSurface() })
                                captureRecord.encoder.recordSubmittedFrame(captureRecord.timeMs)
                                captureRecord.ready = true
                            } finally {
                                pixelBuffer.releaseCurrent()
                            }
                            null
                        }
                    // With lighting enabled and a readback targeting this bitmap, the capture is
                    // deferred. The fence's completion callback calls flushPending, which runs
                    // pendingUpload. Otherwise the task runs now, and get() rethrows any failure
                    // it recorded.
                    val currentFence = Readback.currentReadback.get().takeIf {
                        RenderConfig.lightingEnabled && it != null && it.value === bitmap
                    }
                    if (currentFence != null) {
                        currentFence.attachWithCompletion(finishTask) { flushPending() }
                        pendingUpload = finishTask
                    } else {
                        finishTask.run()
                        finishTask.get()
                    }
                } else {
                    val currentFence = Readback.currentReadback.get().takeIf {
                        RenderConfig.lightingEnabled && it != null && it.value === bitmap
                    }
                    // The deferred export is stored as pendingDownload and runs on the fence's
                    // completion flush or the next flushPending.
                    if (currentFence != null) {
                        val task = pixelBuffer.createExportTask(bitmap)
                        currentFence.attachWithCompletion(task) { flushPending() }
                        pendingDownload = task
                    } else {
                        pixelBuffer.makeCurrent()
                        PerfRegistry.currentTracker.startSection("wait image")
                        surfaceHolder!!.updateFrame()
                        PerfRegistry.currentTracker.endSection()
                        PerfRegistry.currentTracker.startSection("drawimage")
                        surfaceHolder!!.attachTexture()
                        PerfRegistry.currentTracker.endSection()
                        // Reaching here with a matching readback means lighting is disabled. The
                        // read is then handed to the readback asynchronously, and without a
                        // matching readback it is read synchronously into the bitmap.
                        val currentFence = Readback.currentReadback.get().takeIf {
                            it != null && it.value === bitmap
                        }
                        if (currentFence != null) {
                            currentFence.setPending(pixelBuffer.submitExport(bitmap))
                        } else {
                            pixelBuffer.readBitmapInternal(bitmap)
                        }
                        pixelBuffer.releaseCurrent()
                        val readEnd = System.currentTimeMillis()
                    }
                }
            }
        } catch (e:Exception) {
            AppLogger.error(TAG,e)
            throw e
        } finally {
            sceneTree.finishUse(null, renderTarget, true)
            sceneTree.completeFrame(renderTarget)
        }

        return true
    }

    fun onCancel(userCancel: Boolean) {

    }

    // Capture task that runs on the next flush.
    private var pendingUpload: Readback.ReadbackTask? = null
    // Pixel readback that runs on the next flush.
    private var pendingDownload: Readback.ReadbackTask? = null
    /**
     * Set when a deferred upload or download fails, and never cleared by this class.
     */
    private var failed: Boolean = false

    /** Runs the pending capture task and then the pending pixel readback, if any. */
    private fun flushPending() {
        val uploadTask = pendingUpload
        if (uploadTask != null) {
            pendingUpload = null
            uploadTask!!.run()
            uploadTask?.also {
                try {
                    it.get()
                } catch (e: Throwable) {
                    failed = true
                    throw e
                }
            }
        }
        val task = pendingDownload ?: return
        pendingDownload = null
        // The download task runs with the pixel buffer's context current and the latest frame
        // drawn. A failure marks the renderer failed, fails the task with the error and rethrows,
        // while finally still releases the context.
        try {
            pixelBuffer.makeCurrent()
            surfaceHolder!!.updateFrame()
            surfaceHolder!!.attachTexture()
            pixelBuffer.runReadbackTask(task)
        }catch (e: Throwable) {
          task?.also {
                failed = true
                it.failWith(e)
              throw e
          }
        } finally {
            pixelBuffer.releaseCurrent()
        }
    }

    /**
     * Loads image-based lighting from the values stored by loadEnvironment: a null path, intensity
     * 30000 and rotation 0 until that call is made.
     */
    fun createParams(): IblBundle {
        return layerManager.loadIblWithIntensity(fullPath, intensity,rotation)
    }

}
