package precomp

import androidx.fragment.app.FragmentActivity
import analytics.AnalyticsTracker
import app.async.HideListener
import app.callback.ActionCallback
import app.keyframe.LayerOptionAdapter.OptionItem
import app.keyframe.LayerOptionAdapter.OptionViewHolder
import app.layer.renderer.SceneLayerController
import app.util2.ListUtils
import callback.ResultCallback
import callbacks.EditorView
import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.R
import command.ToggleRenderCommand
import layout.ae.ui.special_effect.TimeEffectUI
import layout.ae.ui.texteditlayout.OperateTextLayerEditLayout

/**
 * Option bar of a precomposition layer. The items without an action of their own (tools, vary,
 * 3D, reverse, speed, mask, special effect, add to precomp) are run by the edit layout, which
 * matches them by their text; time effect and separate render act here.
 */
class PreCompRenderer(
    private val activity: FragmentActivity,
    val workspace: EditorView,
    val editLayout: OperateTextLayerEditLayout
) : SceneLayerController {

    private var selectedLayer: CompositionModel? = null

    override fun acceptsLayer(layer: Layer?): Boolean {
        return layer is CompositionModel && layer.getLayerType() == Layer.LayerType.PreComp
    }

    override fun bindLayer(layer: Layer?) {
        selectedLayer = layer as CompositionModel?
    }

    override fun getMenuItems(asTexture: Boolean): List<OptionItem> {
        val layer = selectedLayer ?: return ListUtils.emptyList()
        val items = ArrayList<OptionItem>()

        items.add(textItem(activity.getString(R.string.tools), false))
        items.add(textItem(activity.getString(R.string.vary), false))
        items.add(textItem("3D", true))
        items.add(textItem(activity.getString(R.string.reverse), false))
        items.add(textItem(activity.getString(R.string.speed), true))

        if (layer.supportsMasks()) {
            items.add(textItem(activity.getString(R.string.mask), true))
        }

        if (layer.supports2DEffects()) {
            items.add(textItem(activity.getString(R.string.special_effect), true))
            val time = textItem(activity.getString(R.string.timeeffect), true)
            time.layerAction = ActionCallback { target: Layer? -> onTimeEffect(target) }
            items.add(time)
        }

        items.add(textItem(activity.getString(R.string.precomp_addlayer), false))

        // The separate-render toggle is left out when the menu is built for a texture.
        if (!asTexture && layer.is3D()) {
            val separate = textItem(activity.getString(R.string.seperaterender), false)
            separate.holderAction = ActionCallback { holder: OptionViewHolder ->
                holder.setSelectedState(layer.isSeparateRenderFor3D())
            }
            // The state before the toggle goes into the command, so undo returns to it.
            separate.clickAction = ResultCallback<OptionViewHolder, Layer> { holder, target ->
                val previous = target.isSeparateRenderFor3D()
                target.setSeparateRenderFor3D(!previous)
                holder.setSelectedState(target.isSeparateRenderFor3D())
                editLayout.editorHost.redoManager.add(ToggleRenderCommand(target, previous, editLayout))
            }
            items.add(separate)
        }
        return items
    }

    fun onTimeEffect(layer: Layer?) {
        AnalyticsTracker.trackEditorAction(layer, "时间特效")
        val view = TimeEffectUI(workspace.activity, layer, workspace)
        workspace.settings.pushPanel(view)
        view.setOnClickHideListener(HideListener { workspace.settings.remove(view) })
    }

    private fun textItem(text: String, showBadge: Boolean): OptionItem {
        val item = OptionItem()
        item.text = text
        item.showBadge = showBadge
        return item
    }
}
