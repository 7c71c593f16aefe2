/*
 * Builds the option menu for a selected 3D model layer in the editor and connects some entries to
 * panels and undoable toggles. acceptsLayer approves a layer, and bindLayer stores it.
 * getMenuItems then reads that layer together with workspace readiness and the asTexture flag to
 * decide which entries appear. The light and separate-render entries read their current state in
 * holderAction to draw the row. They flip that state in clickAction and push an undo record. The
 * models and time effect entries open SelectModelUI and TimeEffectUI by pushing panels onto the
 * workspace settings.
 */
package layout.ae.ui.pure3d

import android.content.Context
import analytics.AnalyticsTracker
import app.callback.ActionCallback
import callback.ResultCallback
import app.keyframe.LayerOptionAdapter.OptionItem
import app.layer.renderer.SceneLayerController
import app.util2.ListUtils
import callbacks.EditorView
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.Pure3DLayer
import com.elrirel.R
import com.elrirel.utils.undos.MyUndoManager
import command.ToggleRenderCommand
import layout.ae.ui.special_effect.TimeEffectUI
import layout.ae.ui.texteditlayout.OperateTextLayerEditLayout
import ixnetia.ResourceItem

/**
 * 3D model layer menu provider.
 */
class Pure3DLayerMenuProvider(
    private val workspace: EditorView,
    val operateTextLayerEditLayout: OperateTextLayerEditLayout
) : SceneLayerController {

    /**
     * Set through bindLayer; the menu actions force-unwrap it, so they assume a layer has
     * been selected.
     */
    private var selectedLayer: Pure3DLayer? = null

    /**
     * Build the 3D model layer menu.
     */
    override fun getMenuItems(asTexture: Boolean): List<OptionItem> {
        // Return an empty list when there is no selected layer.
        if (selectedLayer == null) {
            return ListUtils.emptyList()
        }
        // The context is used only to resolve label strings, and it is fetched from the
        // workspace's current activity on every call.
        val context: Context = workspace.getCurrentActivity()
        // Entries keep the order in which they are added. With asTexture false and
        // supports2DEffects true the list holds 11 entries. With asTexture true and no 2D effects
        // it holds 7: tools, models, vary, reverse, speed, precomp_addlayer and enable_light.
        val layers: MutableList<OptionItem> = ArrayList<OptionItem>()
        // Reused for every entry; the lambdas below see the entry assigned last.
        var item: OptionItem

        // Once the editor has loaded its work (isReady) the full menu is built; before that only
        // the transform entry is shown.
        if (workspace.isReady) {
            run {
                //工具
                run {
                    item = OptionItem()
                    item.text = context.getResources().getText(R.string.tools) as String
                    item.showBadge = false
                    layers.add(item)
                }

                //模型
                run {
                    item = OptionItem()
                    item.text = context.getString(R.string.models)
                    item.showBadge = false
                    // The option argument is dropped; onSelectModelClick opens the model picker
                    // for selectedLayer.
                    item.layerAction = ActionCallback { option -> onSelectModelClick(option) }
                    layers.add(item)
                }

                //变换
                run {
                    item = OptionItem()
                    item.text = context.getResources().getString(R.string.vary)
                    item.showBadge = false
                    layers.add(item)
                }


                //倒序
                run {
                    item = OptionItem()
                    item.text = context.getString(R.string.reverse)
                    item.showBadge = false
                    layers.add(item)
                }

                //速度
                run {
                    item = OptionItem()
                    item.text = context.getString(R.string.speed)

                    // Speed is one of three badged entries; the other two are special effect and
                    // time effect.
                    item.showBadge = true
                    layers.add(item)
                }

                // Shadow and separate render are left out when the menu is built for a layer used
                // as a texture.
                if (!asTexture) {
                    //阴影
                    run {
                        item = OptionItem()
                        item.text = context.getString(R.string.shadow)
                        item.showBadge = false
                        // showShadow receives the layer handed to the action, not selectedLayer.
                        item.layerAction = ActionCallback { option ->
                            operateTextLayerEditLayout.showShadow(option)
                        }
                        layers.add(item)
                    }
                }

                // Effect and time-effect entries appear only when supports2DEffects() holds for the selected
                // layer.
                if (selectedLayer!!.supports2DEffects()) {
                    // 特效
                    run {
                        item = OptionItem()
                        item.text =
                            context.getResources().getText(R.string.special_effect) as String
                        layers.add(item)
                        // Setting showBadge after add still changes the listed entry, because the
                        // list holds this same object.
                        item.showBadge = true
                    }



                    // 时间特效
                    run {
                        item = OptionItem()
                        item.text = context.getResources().getText(R.string.timeeffect) as String
                        layers.add(item)
                        item.showBadge = true
                        // Opens the time effect panel for the layer the action receives.
                        item.layerAction = ActionCallback { option ->
                            showTimeEffect(option)
                        }
                    }
                }

                //预合成
                run {
                    item = OptionItem()
                    item.text =
                        context.getResources().getText(R.string.precomp_addlayer) as String
                    item.showBadge = false
                    layers.add(item)
                }

                // 是否响应灯光
                run {
                    item = OptionItem()
                    item.text = context.getResources().getText(R.string.enable_light) as String
                    item.showBadge = false
                    // holderAction only draws the current light state on the row; it reads that
                    // state from selectedLayer and changes nothing.
                    item.holderAction = ActionCallback { holder ->
                        val lightEnabled =
                            selectedLayer!!.C.w()!!
                        holder.setSelectedState(lightEnabled)
                    }
                    // The click lambda captures this val rather than item, so the undo record
                    // keeps this light entry even after item is reassigned to the next entry.
                    val lightItem = item
                    // The order matters. The old value is read first and its negation is written.
                    // The row is then redrawn from a fresh read, and the old value goes into the
                    // undo record. Example: lightEnabled true writes false, the row shows
                    // unselected, and ResourceItem stores true.
                    item.clickAction = ResultCallback { holder, option ->
                        val lightEnabled =
                            option.C.w()!!
                        // toggle
                        option.C.A(
                            !lightEnabled
                        )
                        holder.setSelectedState(
                            option.C.w()!!
                        )
                        val manager: MyUndoManager = workspace.getRedoManager()
                        // This record goes to the workspace's redo manager; separate render adds
                        // its command through operateTextLayerEditLayout.editorHost instead.
                        manager.add(ResourceItem(lightEnabled, option, lightItem))
                    }

                    layers.add(item)
                }

                if (!asTexture) {
                    //分离渲染
                    run {
                        item = OptionItem()
                        item.text = context.getString(R.string.seperaterender)
                        item.showBadge = false
                        // Shows the separate-render state of selectedLayer on the row.
                        item.holderAction = ActionCallback { holder ->
                            val layer = selectedLayer!!
                            val enabled = layer.isSeparateRenderFor3D()
                            holder.setSelectedState(enabled)
                        }
                        item.clickAction =
                            ResultCallback { holder, option ->
                                val layer = selectedLayer!!
                                val enabled = layer.isSeparateRenderFor3D()
                                val toggle = !enabled

                                // The new value is written to option but read back from
                                // selectedLayer, so the row shows the selected layer's state after
                                // the write.
                                option.setSeparateRenderFor3D(toggle)
                                val layer2 = selectedLayer!!

                                val enable = layer2.isSeparateRenderFor3D()
                                holder.setSelectedState(enable)

                                // The command gets the value from before the click. Example:
                                // enabled false is toggled to true, and the command keeps false.
                                val cmd =
                                    ToggleRenderCommand(
                                        option,
                                        enabled,
                                        operateTextLayerEditLayout
                                    )

                                operateTextLayerEditLayout.editorHost.getRedoManager().add(cmd)
                            }

                        layers.add(item)
                    }
                }
            }
        } else {
            // Before the editor is ready, the menu holds only this vary entry, whatever asTexture
            // or the layer's capabilities are.
            item = OptionItem()
            item.text = context.getResources().getString(R.string.vary)
            item.showBadge = false
            layers.add(item)
        }
        return layers
    }

    /**
     * Update the selected layer.
     */
    override fun bindLayer(layer: Layer?) {
        // Unchecked cast: a null or non-3D layer throws, so callers should first pass it through
        // acceptsLayer.
        selectedLayer = layer as Pure3DLayer
    }

    /**
     * Whether this layer is supported.
     * Return true for 3D model layers (Pure3DLayer).
     */
    override fun acceptsLayer(layer: Layer?): Boolean {
        return layer is Pure3DLayer
    }

    /**
     * Show the time effect panel for the layer.
     */
    fun showTimeEffect(layer: Layer?) {
        // Logs the time-effect action for analytics before the panel opens.
        AnalyticsTracker.trackEditorAction(layer, "时间特效")
        val ui = TimeEffectUI(workspace.getCurrentActivity(), layer, workspace)
        workspace.getSettings().pushPanel(ui)
        // The hide listener pops this same panel instance, so each opening is paired with one pop.
        ui.setOnClickHideListener {
            workspace.getSettings().popPanel(ui)
        }
    }

    /**
     * The option argument is unused; the model picker always opens for selectedLayer.
     */
    private fun onSelectModelClick(option: Layer) {
        showSelectModel()
    }

    fun showSelectModel() {
        // Throws if no layer has been bound, because of the force-unwrap of selectedLayer.
        val ui = SelectModelUI(workspace.getCurrentActivity(), selectedLayer!!, workspace)
        workspace.getSettings().pushPanel(ui)
    }

}
