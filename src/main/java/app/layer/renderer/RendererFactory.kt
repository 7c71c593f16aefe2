/*
 * Maps each layer type to a creator that builds the SceneLayerController for layers of that type.
 * The object's init block fills the map once, with creators for the Scene3D, PreComp, Transition,
 * Pure3D and Particle types. createRenderer looks up the creator by the layer's type and passes
 * the editor view, the layer and the text edit layout through to it. The map is public and
 * mutable, so creators can be added or replaced after init, and a later registration for the same
 * type overwrites the earlier one.
 */
package app.layer.renderer

import app.async.TriFunction2
import app.camera.Scene3DMenuController
import app.timeline.LayerMenuController
import callbacks.EditorView
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.Scene3DLayer
import precomp.PreCompRenderer
import layout.ae.ui.pure3d.Pure3DLayerMenuProvider
import layout.ae.ui.texteditlayout.OperateTextLayerEditLayout
import ixnetia.ParticleLayerPlugin

/**
 * 渲染工厂
 */
object RendererFactory {
    /**
     * Values are nullable, and createRenderer treats a null value the same way as a missing key.
     */
    @JvmField
    val renderers = HashMap<Layer.LayerType, TriFunction2<SceneLayerController?, EditorView?, Layer?, OperateTextLayerEditLayout?>?>()

    /**
     * Overwrites any creator already stored for layerType, with no check on the creator.
     */
    fun registerRenderer(layerType: Layer.LayerType, creator: TriFunction2<SceneLayerController?, EditorView?, Layer?, OperateTextLayerEditLayout?>) {
        renderers[layerType] = creator
    }

    /**
     * Returns null when no creator is stored for the layer's type. Otherwise it returns whatever
     * the creator gives back, which can itself be null for creators declared with a nullable
     * return.
     */
    fun createRenderer(layer: Layer, workspace: EditorView, operateTextLayerEditLayout: OperateTextLayerEditLayout): SceneLayerController? {
        val creator = renderers[layer.getLayerType()] ?: return null
        return creator.apply(workspace, layer, operateTextLayerEditLayout)
    }

    //静态构造函数
    init {
        // Needs a non-null editor view and layer. A null for either throws a NullPointerException
        // at the !! operators.
        registerRenderer(Layer.LayerType.Scene3D, object : TriFunction2<SceneLayerController?, EditorView?, Layer?, OperateTextLayerEditLayout?> {
            override fun apply(
                work: EditorView?,
                layer: Layer?,
                t3In: OperateTextLayerEditLayout?
            ): SceneLayerController {
                val activity = work!!.currentActivity
                // The Scene3D creator assumes the layer is a Scene3DLayer. Any other layer class fails the
                // cast here.
                val scene3DLayer = layer as Scene3DLayer?
                return Scene3DMenuController(activity, scene3DLayer!!, work)

            }
        })
        // Ignores the layer argument and builds from the editor's current activity, the editor
        // view and the edit layout. The view and the layout must both be non-null.
        registerRenderer(Layer.LayerType.PreComp, object : TriFunction2<SceneLayerController?, EditorView?, Layer?, OperateTextLayerEditLayout?> {
            override fun apply(
                work: EditorView?,
                layer: Layer?,
                t3In: OperateTextLayerEditLayout?
            ): SceneLayerController{
                val activity = work!!.currentActivity
                return PreCompRenderer(activity, work, t3In!!)
            }
        })
        // The Transition, Pure3D and Particle creators share one shape: they ignore the layer and
        // need a non-null editor view and edit layout.
        registerRenderer(Layer.LayerType.Transition, object : TriFunction2<SceneLayerController?, EditorView?, Layer?, OperateTextLayerEditLayout?> {
            override fun apply(
                work: EditorView?,
                layer: Layer?,
                t3In: OperateTextLayerEditLayout?
            ): SceneLayerController? {
                return LayerMenuController(work!!, t3In!!)
            }
        })
        registerRenderer(Layer.LayerType.Pure3D, object : TriFunction2<SceneLayerController?, EditorView?, Layer?, OperateTextLayerEditLayout?> {
            override fun apply(
                work: EditorView?,
                layer: Layer?,
                t3In: OperateTextLayerEditLayout?
            ): SceneLayerController? {
                return Pure3DLayerMenuProvider(work!!, t3In!!)
            }
        })

        registerRenderer(Layer.LayerType.Particle, object : TriFunction2<SceneLayerController?, EditorView?, Layer?, OperateTextLayerEditLayout?> {
            override fun apply(
                work: EditorView?,
                layer: Layer?,
                t3In: OperateTextLayerEditLayout?
            ): SceneLayerController? {
                return ParticleLayerPlugin(work!!, t3In!!)
            }
        })

    }
}
