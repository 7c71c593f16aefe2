/*
 * Wraps one offscreen Filament render. The constructor checks the size and creates a view, a scene
 * lit by the manager's indirect light and a color texture, plus a depth texture with shadowing
 * only when depth is enabled. The a and c calls are forwarded to the objects in children. Teardown
 * runs through b, which releases the children first, then the render target with the scene, the
 * view and the depth texture, each at most once, and hands the color texture to the manager
 * instead of destroying it.
 */
package layout.ae.filament

import com.airbnb.lottie.model.rendermodel.c_2
import com.airbnb.lottie.model.rendermodel.h
import com.google.android.filament.Engine
import com.google.android.filament.RenderTarget
import com.google.android.filament.Scene
import com.google.android.filament.Texture
import com.google.android.filament.View
import app.pixelbuffer.PixelBuffer
import layout.ae.nodes.filament.TextureFactory

abstract class FiRenderImpl(
    val layer3DManage: Layer3DManager,
    open val name: String,
    private val alphaEnabled: Boolean,
    private val depthEnabled: Boolean,
    private val width: Int,
    private val height: Int,
    private val hdrEnabled: Boolean,
    private val debugEnabled: Boolean
) :
    c_2 {
    protected val engine: Engine = layer3DManage.engine
    val view: View
    val scene: Scene
    var texture: Texture
        private set
    var depthTexture: Texture? = null
        private set
    var renderTarget: RenderTarget? = null
    private var flushed = false

    init {
        // Throws IllegalStateException before any engine object exists; a 0 by 100 size fails with
        // "width:0 ,height:100 <= 0".
        check(getWidth() > 0 && getHeight() > 0) { "width:${getWidth()} ,height:${getHeight()} <= 0" }

        view = engine.createView()
        scene = engine.createScene()
        scene.setIndirectLight(layer3DManage.indirectLight)

        view.setBlendMode(View.BlendMode.TRANSLUCENT)
        // The options are assigned back through the setter, which is what hands the change to the
        // view.
        val options = view.renderQuality
        options.hdrColorBuffer = View.QualityLevel.HIGH
        view.renderQuality = options

        val internalFormat = getTextureFormat()
        texture = TextureFactory.create(engine, getWidth(), getHeight(), internalFormat)
        if (hasDepth()) {
            view.setShadowingEnabled(true)
            // pick the depth precision reported by the device, falling back to 24 bit
            val depthInternalFormat: Texture.InternalFormat = if (PixelBuffer.depthBits == 32) {
                // Only an exact 32 selects DEPTH32F; a device reporting 16 bits also gets DEPTH24.
                Texture.InternalFormat.DEPTH32F
            } else if (PixelBuffer.depthBits == 24) {
                Texture.InternalFormat.DEPTH24
            } else {
                Texture.InternalFormat.DEPTH24
            }
            depthTexture = Texture.Builder()
                .width(getWidth())
                .height(getHeight())
                .levels(1)
                .usage(Texture.Usage.DEPTH_ATTACHMENT)
                .format(depthInternalFormat)
                .build(engine)
            scene.addEntity(layer3DManage.lightManager.a())
        }
    }

    private val colorLayer: Lazy<TextureBinding> =
        lazy { TextureBinding(h.a(), this.texture) }

    private val depthLayer: Lazy<TextureBinding> =
        lazy { TextureBinding(h.b(), this.depthTexture) }

    open val children: ArrayList<c_2> = ArrayList()
    /**
     * Every release step has its own flag, so repeated calls destroy nothing twice. When
     * graphicResReleased is true the depth texture is skipped and left for a later call; when
     * graphicResFinished is true the color texture is not handed over.
     */
    override fun b(graphicResFinished: Boolean, graphicResReleased: Boolean) {
        flush()
        engine.run {
            // do release
            if (!targetReleased) {
                renderTarget?.let {
                    destroyRenderTarget(it)
                    renderTarget = null
                    view.renderTarget = null
                    destroyScene(scene)
                }
                targetReleased = true
            }

            if (!viewReleased) {
                destroyView(view)
                viewReleased = true
            }

            if (!depthReleased && depthTexture != null) {
                if (!graphicResReleased) {
                    destroyTexture(depthTexture!!)
                    depthReleased = true
                    depthTexture = null
                }
            }

        }

        // hand the color texture over once
        if (!graphicResFinished && !textureSubmitted) {
            submitTexture(texture)
            textureSubmitted = true
        }
    }

    private var targetReleased = false
    private var textureSubmitted = false
    private var depthReleased = false
    private var viewReleased = false

    override fun a() {
        children.forEach {
            it.a()
        }
    }

    override fun c() {
        children.forEach {
            it.c()
        }
    }

    open fun flush() {
        flushChildren()
    }

    /**
     * Each child gets b(false, false) once, then the list is cleared so a second flush does
     * nothing; flushed is set only when there were children.
     */
    protected fun flushChildren() {
        if (children.isNotEmpty()) {
            flushed = true;
            children.forEach {
                val finished = false
                val released = false
                it.b(finished, released)
            }
            children.clear()
        }
    }

    open fun getWidth(): Int {
        return width
    }

    open fun getHeight(): Int {
        return height
    }

    open fun hasDepth(): Boolean {
        return depthEnabled
    }

    /**
     * Called during construction, so an override cannot rely on subclass fields being set yet.
     */
    protected open fun getTextureFormat(): Texture.InternalFormat {
        return if (layer3DManage.isHdrSupported) {
            Texture.InternalFormat.RGBA16F
        } else {
            Texture.InternalFormat.RGBA8
        }
    }

    protected open fun submitTexture(texture: Texture) {
        layer3DManage.bindTexture(texture);
    }

}
