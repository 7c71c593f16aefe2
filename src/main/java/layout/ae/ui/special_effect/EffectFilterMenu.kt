/*
 * Shows the options for one filter on a layer and opens a mask editor for it. showFilterMenu
 * chooses the path. On a layer not shown as a texture, an enabled filter gets a text menu with a
 * parameter entry and a mask entry, and the layer is hidden while that menu is open. A disabled
 * filter opens the mask screen directly. The mask screen and every properties view it adds share
 * one tag from buildMaskTag, and each screen is pushed onto workspace.settings.
 */
package layout.ae.ui.special_effect

import app.calsario.MaskPropertiesLayer
import app.async.BitmapCallback
import callbacks.EditorView
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.R
import callback.ResultCallback
import layout.ae.ui.common.MenuItem2
import layout.ae.ui.common.TextMenuUI
import layout.ae.ui.texteditlayout.MaskLayout
import app.anim.ScaledTimeEffect

internal class EffectFilterMenu(private val layer: Layer, private val workspace: EditorView) {
    private fun createMaskLayer(filter: ScaledTimeEffect) {
        val tag = buildMaskTag(filter)
        // The mask screen starts at the composition's current time.
        val maskLayout = MaskLayout(
            workspace.activity,
            tag,
            workspace,
            workspace.videoEditView,
            layer,
            workspace.videoEditView.composition.getCurrentTime()
        )
        maskLayout.setOnClickHideListener({ hideMaskLayer(maskLayout) })
        // Each animation id picked here gets its own MaskPropertiesLayer under the same tag as
        // this mask screen.
        maskLayout.setOnClickMaskAnimationListener { anim ->
            addMaskAnimation(
                tag,
                anim
            )
        }
        workspace.settings.push(maskLayout)
    }

    private fun hideMaskLayer(v: MaskLayout?) {
        workspace.settings.popUntil(v)
    }

    /**
     * Binds a properties view for the chosen animation id to the layer. The tag links it to the
     * mask screen that asked for it.
     */
    private fun addMaskAnimation(tag: String, anim: Int) {
        val maskProperties = MaskPropertiesLayer(
            workspace.activity, tag,
            workspace.videoEditView, layer, anim
        )
        workspace.bindLayerView(maskProperties, layer)
    }

    fun showFilterMenu(filter: ScaledTimeEffect, onParam: BitmapCallback<Any?>) {
        val itList: MutableList<MenuItem2> = ArrayList()
        // Only an enabled filter gets the parameter entry. That entry passes the filter to onParam
        // and ignores the tapped item.
        if (filter.isEnabled) {
            itList.add(
                MenuItem2(
                    workspace.activity.getString(R.string.transition_param),
                    false,
                    ResultCallback<MenuItem2, TextMenuUI.ItemHolder> { item, holder -> runFilterAction(onParam, filter, item, holder) }
                )
            )
        }
        // Layers where isShownAsTexture() is true skip both menus and hand the filter straight to onParam.
        if (!layer.isShownAsTexture()) {
            if (filter.isEnabled) {
                itList.add(
                    MenuItem2(
                        workspace.activity.getString(R.string.mask),
                        false,
                        ResultCallback<MenuItem2, TextMenuUI.ItemHolder> { item, holder ->
                            createMaskOption(
                                filter,
                                item,
                                holder
                            )
                        }
                    )
                )
                val ui = TextMenuUI(workspace, null, itList, true)
                // Pairs with the hide below: when the menu is popped, the layer is shown again.
                ui.addOnpopCallback({
                    restoreLayerVisibility()
                })
                // The layer is hidden before the menu is pushed, so it stays off the whole time
                // the menu is on top.
                workspace.setLayerVisible(layer, false)
                workspace.settings.push(ui)
            } else {
                // For a disabled filter there is no menu, so the parameter entry is never offered.
                createMaskLayer(filter)
            }
        } else {
            onParam.doAction(filter)
        }
    }

    private fun runFilterAction(
        onParam: BitmapCallback<Any?>,
        filter: ScaledTimeEffect,
        item: MenuItem2?,
        holder: TextMenuUI.ItemHolder?
    ) {
        onParam.doAction(filter)
    }

    /**
     * Matches the menu's callback shape. Item and holder are ignored.
     */
    private fun createMaskOption(filter: ScaledTimeEffect, item1: MenuItem2?, holder: TextMenuUI.ItemHolder?) {
        createMaskLayer(filter)
    }

    private fun restoreLayerVisibility() {
        workspace.setLayerVisible(layer, true)
    }
}
