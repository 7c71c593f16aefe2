/*
 * Renders a fixed list of entities into a texture once, using its own Filament view and scene
 * sized from the world coordinates' width and height. The constructor creates the texture, a
 * render target that writes into it, and a view that the layer manager's default camera looks
 * through. render() adds the entities, draws the view through the renderer and then releases the
 * view, scene and render target, while the texture stays available to the caller.
 */
package app.render

import animation.keyframe.WorldCoordinates
import app.render2.FilamentRenderer
import com.google.android.filament.Camera
import com.google.android.filament.RenderTarget
import com.google.android.filament.Texture
import com.google.android.filament.View
import com.google.android.filament.Viewport

class OffscreenSceneView(
    val sceneRenderImpl: FilamentRenderer,
    val name: String,
    val worldCoordinate: WorldCoordinates,
    val entities: List<Int>
) {

    val engine = sceneRenderImpl.engine
    val view = engine.createView()
    val scene = engine.createScene()

    init {
        scene.setSkybox(sceneRenderImpl.layerManager.skybox)
    }


    lateinit var camera: Camera

    val texture: Texture
    private val renderTarget: RenderTarget

    init {
        val format = chooseFormat()
        // toInt() truncates, so a width of 511.9 becomes 511, and the viewport below uses the same
        // size so that it matches the texture.
        val w = worldCoordinate.getWidth().toInt()
        val h = worldCoordinate.getHeight().toInt()

        texture = SceneTextures.createTexture(engine, w, h, format)
        view.blendMode = View.BlendMode.TRANSLUCENT
        view.renderQuality = view.renderQuality.apply { hdrColorBuffer = View.QualityLevel.HIGH }
        view.viewport = Viewport(0,0,w,h)
        view.toneMapping = View.ToneMapping.LINEAR
        view.dithering = View.Dithering.NONE

        view.antiAliasing = View.AntiAliasing.NONE
        view.isPostProcessingEnabled = false
        // Only a color attachment is set, so this target has no depth attachment.
        renderTarget = RenderTarget.Builder()
            .texture(RenderTarget.AttachmentPoint.COLOR,texture)
            .build(engine)
        view.renderTarget = renderTarget
        camera = sceneRenderImpl.layerManager.getDefaultCamera(worldCoordinate)
        view.camera = camera
        view.scene = scene


        // Blend mode and HDR color buffer are applied again once the camera and scene are attached
        view.blendMode = View.BlendMode.TRANSLUCENT
        view.renderQuality = view.renderQuality.apply {
            hdrColorBuffer = View.QualityLevel.HIGH
        }
    }

    fun destroy() {
        engine.destroyView(view)
        engine.destroyScene(scene)
        engine.destroyRenderTarget(renderTarget)
        // The camera is handed to the layer manager rather than destroyed, and the texture is not
        // destroyed here.
        sceneRenderImpl.layerManager.onCameraAttached(camera)
    }

    /**
     * Prefers half-float RGBA16F and falls back to RGBA8 when the engine does not support it.
     */
    fun chooseFormat(): Texture.InternalFormat{
        return when {
            Texture.isTextureFormatSupported(engine, Texture.InternalFormat.RGBA16F) -> {
                Texture.InternalFormat.RGBA16F
            }
            else -> Texture.InternalFormat.RGBA8
        }
    }

    fun render() {
        // Entities enter the scene only just before drawing, not at construction.
        addEntities()
        sceneRenderImpl.renderView(view)
        destroy()
    }


    fun addEntities() {
        entities.forEach {
            scene.addEntity(it)
        }
    }
}
