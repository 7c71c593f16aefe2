/*
 * Supplies the option menu for a TransitionLayer and carries out the actions those options
 * trigger. The host binds a layer through acceptsLayer and bindLayer. getMenuItems then builds
 * OptionItem entries whose callbacks go through private companion helpers into addSubLayer,
 * onTransition, setDuration and onTimeEffect. Those actions open panels or dialogs on the
 * EditorView, and changes to the layer tree are recorded as undoable entries in a redo manager.
 * The transition and duration callbacks recheck or reread the selected layer when they fire,
 * because they run after the user answers a dialog.
 */
package app.timeline

import app.async.HideListener
import android.graphics.RectF
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.TransitionNode
import com.airbnb.lottie.model.layer.ImageLayer
import com.airbnb.lottie.model.layer.TransitionLayer
import com.elrirel.R
import com.elrirel.data.MySize
import com.elrirel.data.maker_entity.ItemIsStringOrVideo
import com.elrirel.data.maker_entity.VideoToGifItem
import com.elrirel.utils.UserAction
import app.layer.renderer.SceneLayerController
import app.picker.LoadingDialog
import app.callback.ActionCallback
import callback.ResultCallback
import layout.ae.ui.special_effect.TimeEffectUI
import layout.ae.ui.texteditlayout.OperateTextLayerEditLayout
import layout.ae.ui.transitions.TransitionAdjutUI
import callbacks.EditorView
import callbacks.PicListCallback
import command.ToggleRenderCommand
import analytics.AnalyticsTracker
import ae.melvinor.ResourceHolder
import app.util2.AppLogger
import app.util2.BitmapUtils
import app.util2.ListUtils
import app.util2.ThreadPools
import app.editor.DurationDialog
import app.keyframe.LayerOptionAdapter.OptionItem
import app.keyframe.LayerOptionAdapter.OptionViewHolder

/**
 * Builds the option menu for a TransitionLayer layer and runs the sublayer, transition, duration and
 * time-effect actions for the selected layer.
 */
class LayerMenuController(
    workspace: EditorView,
    operateTextLayerEditLayout: OperateTextLayerEditLayout
) : SceneLayerController {

    val workspace: EditorView
    val editLayout: OperateTextLayerEditLayout
    private val activity: FragmentActivity
    private var selectedLayer: TransitionLayer? = null

    val context: FragmentActivity
        get() = activity

    val layer: TransitionLayer?
        get() = selectedLayer

    init {
        this.workspace = workspace
        this.editLayout = operateTextLayerEditLayout
        // The EditorView must already have an activity when the controller is built; a null
        // activity throws here.
        this.activity = workspace.activity!!
    }

    override fun acceptsLayer(layer: Layer?): Boolean {
        return layer is TransitionLayer
    }

    override fun bindLayer(layer: Layer?) {
        // A non-null layer of another type throws ClassCastException on this cast, so acceptsLayer
        // should gate calls.
        selectedLayer = layer as TransitionLayer?
    }

    override fun getMenuItems(asTexture: Boolean): List<OptionItem> {
        // With no bound layer the menu is empty.
        val layer = selectedLayer ?: return ListUtils.emptyList()
        val items = ArrayList<OptionItem>()

        // Items appear in insertion order. Only add, transition, duration and time effect get a
        // layerAction here; the separate-render item uses holderAction and clickAction instead.
        val tools = OptionItem()
        tools.text = context.resources.getText(R.string.tools) as String
        tools.showBadge = false
        items.add(tools)

        if (layer.hasAudio()) {
            val mute = OptionItem()
            mute.text = context.resources.getText(R.string.mute).toString()
            mute.showBadge = false
            items.add(mute)
        }

        val add = OptionItem()
        add.text = activity.getString(R.string.add)
        add.showBadge = false
        add.layerAction = ActionCallback { layerBase: Layer? -> onAddClicked(this, layerBase) }
        items.add(add)

        // The last sublayer is never a candidate. The transition item appears only if some earlier
        // sublayer has a transition item, and onTransition repeats the same filter when clicked.
        val transitionCandidates = layer.getSublayers()
            .dropLast(1)
            .filter { it.transitionItem() != null }
        if (transitionCandidates.isNotEmpty()) {
            val transition = OptionItem()
            transition.text = activity.getString(R.string.image_transition_title)
            transition.showBadge = false
            transition.layerAction = ActionCallback { layerBase: Layer? ->
                onTransitionClicked(this, layer, layerBase)
            }
            items.add(transition)
        }

        val duration = OptionItem()
        duration.text = activity.getString(R.string.setsublayerduration)
        duration.showBadge = false
        duration.layerAction = ActionCallback { layerBase: Layer? -> onDurationClicked(this, layerBase) }
        items.add(duration)

        val vary = OptionItem()
        vary.text = context.resources.getString(R.string.vary)
        vary.showBadge = false
        items.add(vary)

        val threeD = OptionItem()
        threeD.text = "3D"
        threeD.showBadge = true
        items.add(threeD)

        val reverse = OptionItem()
        reverse.text = activity.getString(R.string.reverse)
        reverse.showBadge = false
        items.add(reverse)

        val speed = OptionItem()
        speed.text = activity.getString(R.string.speed)
        speed.showBadge = true
        items.add(speed)

        // The mask, special-effect and time-effect entries depend on the bound layer's
        // capabilities, so the menu length varies per layer.
        if (selectedLayer!!.supportsMasks()) {
            val mask = OptionItem()
            mask.text = context.resources.getText(R.string.mask) as String
            items.add(mask)
            mask.showBadge = true
        }

        if (selectedLayer!!.supports2DEffects()) {
            val special = OptionItem()
            special.text = context.resources.getText(R.string.special_effect) as String
            items.add(special)
            special.showBadge = true

            val time = OptionItem()
            time.text = context.resources.getText(R.string.timeeffect) as String
            items.add(time)
            time.showBadge = true
            time.layerAction = ActionCallback { layerBase: Layer? ->
                onTimeEffectClicked(this, layerBase)
            }
        }

        val precomp = OptionItem()
        precomp.text = context.resources.getText(R.string.precomp_addlayer) as String
        precomp.showBadge = false
        items.add(precomp)

        // Separate render is offered only for 3D layers, and not when the menu is built with
        // asTexture.
        if (!asTexture && selectedLayer!!.is3D()) {
            val separate = OptionItem()
            separate.text = activity.getString(R.string.seperaterender)
            separate.showBadge = false
            // Shows the current separate-render flag on the row each time the row is bound.
            separate.holderAction = ActionCallback { holder: OptionViewHolder ->
                val current = this.layer!!
                holder.setSelectedState(current.isSeparateRenderFor3D())
            }
            // Captures the old flag before flipping it so that ToggleRenderCommand can restore it.
            // It then updates the row and pushes the command onto the edit layout host's redo
            // manager.
            separate.clickAction = ResultCallback<OptionViewHolder, Layer> { holder, target ->
                val current = this.layer!!
                val previous = current.isSeparateRenderFor3D()
                target.setSeparateRenderFor3D(!previous)
                val refreshed = this.layer!!
                holder.setSelectedState(refreshed.isSeparateRenderFor3D())
                val command = ToggleRenderCommand(target, previous, editLayout)
                editLayout.editorHost.redoManager.add(command)
            }
            items.add(separate)
        }

        return items
    }

    /**
     * Opens the time-effect panel for the given layer on the settings panel stack. Its hide
     * listener removes that same panel instance.
     */
    fun onTimeEffect(layer: Layer?) {
        AnalyticsTracker.trackEditorAction(layer, "时间特效")
        val view = TimeEffectUI(workspace.activity, layer, workspace)
        workspace.settings.pushPanel(view)
        view.setOnClickHideListener(HideListener { hideTimeEffect(this, view) })
    }

    /**
     * Nothing happens unless the layer is still the selected one and still in its parent. With one
     * candidate, the adjust panel opens directly. With several, a dialog lists boundaries numbered
     * by position in the filtered list; for example, two candidates give labels formatted with (1,
     * 2) and (2, 3).
     */
    fun onTransition(layer: TransitionLayer) {
        if (containsLayer(this, layer)) {
            val nodes = layer.getSublayers().dropLast(1).filter { it.transitionItem() != null }
            when (nodes.size) {
                0 -> {
                    return
                }
                1 -> {
                    applyTransition(layer, this, nodes.single())
                    return
                }
                else -> {
                    val labels = buildList(nodes.size) {
                        nodes.indices.forEach { idx ->
                            add(activity.getString(R.string.image_transition_boundary, idx + 1, idx + 2))
                        }
                    }
                    val builder = AlertDialog.Builder(activity, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert)
                        .setTitle(R.string.image_transition_title)
                    // The pick runs after the dialog is answered, so applyTransition rechecks that
                    // the layer and node are still current.
                    builder.setItems(labels.toTypedArray()) { _, which ->
                        applyTransition(layer, this, nodes[which])
                    }.show()
                }
            }
        }
    }

    /**
     * A layer must be bound. The first sublayer's main layer supplies the duration shown in the
     * dialog, and DurationCallback applies the chosen value to all sublayers.
     */
    fun setDuration() {
        AnalyticsTracker.trackEditorAction(selectedLayer, "设置子层时长")
        val nodes = selectedLayer!!.getSublayers()
        if (nodes.size >= 1) {
            val target = nodes.first()
            val currentDuration = target.mainLayer.getDuration()
            // show may return null, in which case no title is set.
            DurationDialog.show(
                workspace.activity,
                workspace.currentIndex,
                workspace.composition.getFrameRate(),
                false,
                currentDuration,
                DurationCallback(currentDuration, this, target, nodes)
            )?.setTitle(workspace.activity.getString(R.string.setsublayerduration))
        } else {
            AppLogger.error("setnodeduration", "sub nodes is empty")
        }
    }

    /**
     * Lets the user pick media and converts it to resources on a background pool. It then builds
     * centred image layers on the main thread and appends them to the selected layer. The loading
     * dialog is dismissed on both the success and the failure path.
     */
    fun addSubLayer() {
        AnalyticsTracker.trackEditorAction(selectedLayer, "添加子层")
        workspace.showDialogWithOptions(
            1,
            100,
            true,
            object : PicListCallback {
                override fun onError(ex: Exception) {
                }

                override fun onPicsLoaded(picList: List<ItemIsStringOrVideo>) {
                    // An empty pick does nothing and shows no loading dialog.
                    if (picList.size < 1) {
                        return
                    }
                    val loading = LoadingDialog.create(workspace.activity)
                    loading.show()
                    ThreadPools.submitNonNetwork {
                        try {
                        val itemList = ArrayList<VideoToGifItem>(picList.size)
                        // The first item must convert: a null there throws and falls into the
                        // catch below. Later items that fail to convert are skipped.
                        itemList.add(picList[0].toImageVideoToGifItem()!!)
                        for (idx in 1..<picList.size) {
                            val candidate = picList[idx].toImageVideoToGifItem()
                            if (candidate != null) {
                                itemList.add(candidate)
                            }
                        }
                        val resources = ArrayList<ResourceHolder>(picList.size)
                        for (holder in itemList) {
                            resources.add(workspace.effectsController.createFromMedia(holder))
                        }
                        // Layer construction and adding to the edit view happen back on the main
                        // thread. layer is read at that point, so a layer must still be bound
                        // then.
                        ThreadPools.postOnMain {
                            loading.dismiss()
                            val composition = workspace.composition.getActiveComposite()
                            val created = ArrayList<ImageLayer>()
                            val transitionLayer = layer!!
                            val canvas = transitionLayer.getLayerSize()
                            var startTrack = 0.0
                            for (holder in resources) {
                                val fitSize = BitmapUtils.fitInside(
                                    MySize(holder.resource.getOutWidth(), holder.resource.getOutHeight()),
                                    canvas.width,
                                    canvas.height
                                )
                                // Durations under 500 become 4000; for example, a still image
                                // reporting 0 gets 4000.
                                var length = holder.resource.getDuration()
                                if (length < 500.0) {
                                    length = 4000.0
                                }
                                // Centres the fitted size in the layer canvas: a 1080x1920 canvas
                                // with a 1080x608 fit gives offsetX 0 and offsetY 656.
                                val offsetX = (canvas.width - fitSize.width) / 2
                                val offsetY = (canvas.height - fitSize.height) / 2
                                val bounds = RectF(
                                    offsetX.toFloat(),
                                    offsetY.toFloat(),
                                    (offsetX + fitSize.width).toFloat(),
                                    (offsetY + fitSize.height).toFloat()
                                )
                                val imageLayer = ImageLayer(workspace.composition, composition, holder, bounds, false, "")
                                imageLayer.onAttached()
                                // With two items of length 4000, the first spans 0 to 4000 and the
                                // second spans 2000 to 6000.
                                val inFrame = startTrack
                                val outFrame = startTrack + length
                                imageLayer.setTimeRange(inFrame, outFrame)
                                // Each following sublayer starts halfway through the previous one
                                startTrack = outFrame - length / 2
                                workspace.videoEditView.addLayer(imageLayer, false)
                                created.add(imageLayer)
                            }
                            // Each new layer is added to the edit view one at a time, and then all
                            // of them are appended to the transition layer in a single call.
                            transitionLayer.appendLayers(created)
                        }
                        } catch (e: Exception) {
                            AppLogger.error("addsublayer", e.toString())
                            ThreadPools.postOnMain { loading.dismiss() }
                        }
                    }
                }
            }
        )
    }

    /**
     * Redo entry for a duration change; perform adds the delta to each layer's getInPoint() value, undo
     * writes back each stored old value.
     */
    class DurationChangeAction(
        private val tl: TransitionLayer,
        private val newduratin: Double,
        private val oldpairs: List<Pair<Layer, Double>>
    ) : UserAction() {
        /**
         * Runs on redo, with refreshSublayerLinks called once after all out points are set.
         */
        override fun perform() {
            for (entry in oldpairs) {
                val duration = entry.first.getInPoint() + newduratin
                entry.first.setOutPoint(duration)
            }
            tl.refreshSublayerLinks()
        }

        override fun undo() {
            for (entry in oldpairs) {
                // Restores the exact out point captured before the change was first applied.
                entry.first.setOutPoint(entry.second)
                // refreshSublayerLinks() is re-run after every restored layer, not once at the end.
                tl.refreshSublayerLinks()
            }
        }
    }

    /**
     * Receives the dialog's value and applies it as a shared length to every sublayer, recording
     * the old out points for undo.
     */
    class DurationCallback(
        private val originalDuration: Double,
        private val owner: LayerMenuController,
        private val firstSublayer: TransitionNode,
        private val sublayers: List<TransitionNode>
    ) : ActionCallback<Double> {
        override fun doAction(value: Double) {
            onDurationChanged(value)
        }

        fun onDurationChanged(newDuration: Double) {
            // An unchanged value records nothing, and values under 1.0 are rejected with a toast.
            if (newDuration == originalDuration) {
                return
            }
            if (newDuration < 1.0) {
                Toast.makeText(owner.workspace.activity, R.string.tools_timedurationtoosmall, Toast.LENGTH_SHORT).show()
                return
            }
            // The value is rounded to a frame using the first sublayer's main layer, and that
            // rounded length is then used for every sublayer.
            val delta = firstSublayer.mainLayer.roundToFrame(newDuration)
            val snapshots = ArrayList<Pair<Layer, Double>>(sublayers.size)
            for (entry in sublayers) {
                // Each new out point is the sublayer's own in point plus the length; for example,
                // an in point of 2000 and a length of 3000 give 5000.
                val target = entry.mainLayer.getInPointInOwner() + delta
                // The old value is read with getOutPointInOwner() before setOutPoint() overwrites it, so undo can restore
                // it.
                snapshots.add(entry.mainLayer to entry.mainLayer.getOutPointInOwner())
                entry.mainLayer.setOutPoint(target)
            }
            // Links are refreshed once after all sublayers change. The change is already applied
            // when the action is added to the redo manager.
            owner.layer!!.refreshSublayerLinks()
            owner.workspace.redoManager.add(DurationChangeAction(owner.layer!!, delta, snapshots))
        }
    }

    companion object {
        private fun hideTimeEffect(controller: LayerMenuController, view: TimeEffectUI) {
            controller.workspace.settings.remove(view)
        }

        /**
         * These click helpers forward to the controller's actions; only the time-effect one passes
         * the clicked layer on.
         */
        private fun onAddClicked(controller: LayerMenuController, layerBase: Layer?) {
            controller.addSubLayer()
        }

        private fun onTransitionClicked(controller: LayerMenuController, layer: TransitionLayer, layerBase: Layer?) {
            controller.onTransition(layer)
        }

        private fun onDurationClicked(controller: LayerMenuController, layerBase: Layer?) {
            controller.setDuration()
        }

        private fun onTimeEffectClicked(controller: LayerMenuController, layerBase: Layer?) {
            controller.onTimeEffect(layerBase)
        }

        /**
         * Opens the panel only for a node that is still among the non-last sublayers and still has
         * a transition item. The workspace state is saved before the panel is pushed.
         */
        private fun applyTransition(layer: TransitionLayer, controller: LayerMenuController, node: TransitionNode) {
            if (containsLayer(controller, layer)) {
                val children = layer.getSublayers().dropLast(1)
                if (children.any { it === node && it.transitionItem() != null }) {
                    controller.workspace.saveState()
                    controller.workspace.settings.pushPanel(TransitionAdjutUI(controller.workspace, node, layer))
                }
            }
        }

        // True while the layer is still selected and still present in its owner's layer list
        private fun containsLayer(controller: LayerMenuController, layer: TransitionLayer): Boolean {
            if (controller.selectedLayer !== layer) {
                return false
            }
            // A layer with no container parent counts as not present.
            val owner = layer.getContainerParent() ?: return false
            return owner.getLayers().any { it === layer }
        }
    }
}
