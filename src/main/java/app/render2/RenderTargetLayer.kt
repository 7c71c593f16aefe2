/*
 * Builds an offscreen Filament layer. On construction it creates a view, a scene and a colour
 * texture, all sized width by height. When depth is requested it also adds a depth texture,
 * shadowing and image-based light. Child RenderControl objects sit in a list that release(),
 * flush() and clearBuffers() walk through getChildren(). clearBuffers() tears down the children
 * first, then the stored render target, scene, view, depth texture and colour texture. It keeps
 * one released flag per resource, so repeated calls destroy nothing twice. takeOutputTexture()
 * lets a caller keep the colour texture past that teardown.
 */
package app.render2

import com.google.android.filament.Engine
import com.google.android.filament.RenderTarget
import com.google.android.filament.Scene
import com.google.android.filament.Texture
import com.google.android.filament.View

import animation.keyframe.RenderControl
import animation.keyframe.RenderFlagsTwo

import app.pixelbuffer.PixelBuffer

import app.render.SceneTextures

abstract class RenderTargetLayer(
    layer3DManage: Filament3DManager,
    name: String,
    hasColor: Boolean,
    hasDepth: Boolean,
    width: Int,
    height: Int,
    destroyDepthAfterRender: Boolean,
    destroyColorAfterRender: Boolean,
) : RenderControl {
    private var renderTarget: RenderTarget? = null
    private var wasFlushed = false
    private var targetReleased = false
    private var colorReleased = false
    private var depthReleased = false
    private var viewReleased = false

    private val layer: Filament3DManager
    private val layerName: String
    private val colorEnabled: Boolean
    private val depthEnabled: Boolean
    private val width: Int
    private val height: Int
    private var destroyDepthAfterRender = false
    private var destroyColorAfterRender = false
    private val view: View
    private val scene: Scene
    private var colorTexture: Texture
    private var depthTexture: Texture? = null
    /**
     * Lazy, so each slot is built on first access and keeps the texture reference present at that
     * moment.
     */
    private val colorSlot: Lazy<TextureSlot>
    private val depthSlot: Lazy<TextureSlot>
    private val children: ArrayList<RenderControl>
    private val engine: Engine


    init {
        this.layer = layer3DManage
        this.layerName = name
        this.colorEnabled = hasColor
        this.depthEnabled = hasDepth
        this.width = width
        this.height = height
        this.destroyDepthAfterRender = destroyDepthAfterRender
        this.destroyColorAfterRender = destroyColorAfterRender

        // Uses the open getWidth() and getHeight(), so an override decides this check. Width 0
        // with height 720 fails with IllegalStateException "width:0 ,height:720 <= 0".
        if (this.getWidth() <= 0 ||this.getHeight() <= 0) {
            error("width:" + this.getWidth() + " ,height:" + this.getHeight() + " <= 0")
        }
        // create View
         this.view = layer3DManage.engine.createView()
        //创建新的场景
        this.scene = layer3DManage.engine.createScene()
        scene.skybox = layer3DManage.skybox
        // Chosen before the colour texture below is created; getInternalFormat is open, so a
        // subclass can change it.
        val format = this.getInternalFormat()
        // sets blend mode
        view.blendMode = View.BlendMode.TRANSLUCENT
        //高质量

        val renderQuality = view.renderQuality
        renderQuality.hdrColorBuffer = View.QualityLevel.HIGH
        view.renderQuality = renderQuality
        //创建纹理
        this.colorTexture = SceneTextures.createTexture(layer3DManage.engine, this.getWidth(), this.getHeight(), format)
        // Branches on the open hasDepth(). The depth format follows PixelBuffer.depthBits: 32
        // gives DEPTH32F, and 24 or any other value gives DEPTH24.
        if (this.hasDepth()) {

            // 启用阴影
            view.setShadowingEnabled(true)
            //像素深度位
            val internalFormat: Texture.InternalFormat =
                if (PixelBuffer.depthBits == 32) Texture.InternalFormat.DEPTH32F
                else if (PixelBuffer.depthBits == 24) Texture.InternalFormat.DEPTH24
                else Texture.InternalFormat.DEPTH24
          
            val builder : Texture.Builder = Texture.Builder()
                .width(this.getWidth())
                .height(this.getHeight())
                .levels(1)
                .usage(Texture.Usage.DEPTH_ATTACHMENT)
                .format(internalFormat)

            this.depthTexture = builder
                .build(layer3DManage.engine)

            // Only depth layers get the manager's default indirect light; a colour-only scene has
            // none.
            var ir = layer3DManage.defaultIbl.indirectLight
            scene.indirectLight = ir
 
        } else {
            this.depthTexture = null
        }

        // create Texture Slot for later uses
         this.colorSlot = lazy { RenderTargetLayer.createColorSlot(this) }
         // With no depth texture this slot wraps null, and its get() then throws.
         this.depthSlot = lazy{ RenderTargetLayer.createDepthSlot(this)}
        this.children = arrayListOf<RenderControl>();
        this.engine = layer3DManage.engine


    }


    /**
     * Forwards release() to each child only. This layer's view, scene and textures are destroyed
     * by clearBuffers(), and the child list is kept.
     */
    override fun release() {
        val iterator = this.getChildren().iterator();
        while(iterator.hasNext()) {
            iterator.next().release()
        }
    }

    /**
     * Example: clearBuffers(true, false) destroys the render target, scene, view and depth
     * texture. It keeps the colour texture with colorReleased still false, so a later
     * clearBuffers(false, ...) releases it then.
     */
    override fun clearBuffers(keepColor: Boolean, keepDepth: Boolean) {
        this.clearChildren()
        val engine = this.layer.engine
        if (!this.targetReleased) {
            if (this.renderTarget != null) {
                engine.destroyRenderTarget(this.renderTarget!!)
                this.renderTarget = null
                this.view.setRenderTarget(null as RenderTarget?)
            }
            engine.destroyScene(this.scene)

            this.targetReleased = true
        }

        if (!this.viewReleased) {
            engine.destroyView(this.view)
            this.viewReleased = true
        }

        // keepDepth only defers the release: depthReleased stays false, so a later call with
        // keepDepth false still destroys the texture.
        if (!this.depthReleased && this.depthTexture != null && !keepDepth) {
            engine.destroyTexture(this.depthTexture?: return)
            this.depthReleased = true
            this.depthTexture = null
        }

        if (!keepColor && !this.colorReleased) {
            // Goes through the open releaseTexture(), which by default calls the manager's
            // destroyTexture; skipped once takeOutputTexture() has set colorReleased.
            this.releaseTexture(this.colorTexture)
            this.colorReleased = true
        }

    }

    override fun flush(): Unit {
        val iterator = this.getChildren().iterator()

        while (iterator.hasNext()) {
            iterator.next().flush()
        }
    }

    open fun clearChildren() {
        clearChildBuffers()
    }

    /**
     * Children are told to drop both colour and depth, then removed from the list; wasFlushed is
     * set only when the list was non-empty.
     */
    fun clearChildBuffers() {
        if (getChildren().size > 0) {
            wasFlushed = true
            val iterator = getChildren().iterator()

            while (iterator.hasNext()) {
                val child = iterator.next()
                child.clearBuffers(false, false)
            }

            getChildren().clear()
        }
    }

    fun getColorTexture(): Texture {
        return this.colorTexture
    }

    /**
     * Hands the colour texture to the caller, who then owns it: later clears leave it alive.
     */
    fun takeOutputTexture(): Texture {
        this.colorReleased = true
        return this.colorTexture
    }

    /**
     * RGBA16F when the manager reports float render target support, otherwise RGBA8.
     */
    open fun getInternalFormat(): Texture.InternalFormat {
        return if (layer.supportsFloatRenderTarget()) Texture.InternalFormat.RGBA16F else Texture.InternalFormat.RGBA8
    }

    fun getEngine(): Engine {
        return this.engine
    }

    open fun hasDepth(): Boolean {
        return this.depthEnabled
    }

    open fun getHeight(): Int {
        return this.height
    }

    fun getLayer(): Filament3DManager {
        return this.layer
    }

    open fun getLayerName(): String {
        return this.layerName
    }

    fun getRenderTarget(): RenderTarget? {
        return this.renderTarget
    }

    fun getScene(): Scene {
        return this.scene
    }

    /**
     * Open: every child walk here (release, flush, clearChildBuffers) goes through this getter, so
     * an override changes which list they use.
     */
    open fun getChildren(): ArrayList<RenderControl> {
        return  this.children

    }

    fun getView(): View {
        return this.view
    }

    open fun getWidth(): Int {
        return this.width
    }

    open fun releaseTexture(texture: Texture) {
        this.layer.destroyTexture(texture)
    }

    /**
     * A target stored here is destroyed by clearBuffers() unless the target and scene were already
     * torn down.
     */
    fun setRenderTarget2(renderTarget: RenderTarget?) {
        this.renderTarget = renderTarget
    }

    companion object {
        private fun createColorSlot(targetLayer: RenderTargetLayer): TextureSlot {
            return TextureSlot(RenderFlagsTwo.FLAG_A, targetLayer.colorTexture)
        }

        private fun createDepthSlot(targetLayer: RenderTargetLayer): TextureSlot {
            return TextureSlot(RenderFlagsTwo.FLAG_B, targetLayer.depthTexture)
        }
    }

}
