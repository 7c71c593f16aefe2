/*
 * Hosts the panel that edits one transition node inside a transition layer. It lets the user pick
 * the node's effect resource and set its duration, speed curve and adjustable parameters, and it
 * can copy those settings to the layer's other nodes. Edits check isActive(), and asynchronous or
 * callback-driven work also compares a captured sessionId with the current one, so results that
 * arrive after the node changed or the panel was destroyed are dropped. Changes go to the
 * workspace undo manager, either as before/after NodeSnapshot pairs through runUndoable or as
 * dedicated UserAction subclasses. The resource picker, curve editor and ParamsPanel are pushed
 * onto workspace.rootViewStack. Closures held in pendingActions and pendingCurveCancel are flushed
 * before teardown, so unfinished slider and curve edits still reach the undo history.
 */
package layout.ae.ui.transitions

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.airbnb.lottie.model.layer.ImageLayer as AudioImageLayer
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.TransitionLayer
import com.airbnb.lottie.model.layer.TransitionNode
import com.airbnb.lottie.persist.AEVariable
import com.airbnb.lottie.persist.InterpolatorItem
import com.elrirel.R
import com.elrirel.utils.FileUtils
import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.DependencyUndoBinding
import com.elrirel.utils.undos.ViewBaseImpl
import callbacks.EditorView
import app.render2.AppInfo
import app.ui.binding.TransitionAdjustBinding
import app.ui.language.LanguageUtils
import app.filament.MaterialConfig
import app.timeline.ContainerHeightHelper
import app.picker.DialogHelper
import app.dialog3.SearchLauncher
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.ThreadPools
import layout.ae.filters.AEUniformItem
import layout.ae.goods.aeeditor.UseResourceUI
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.transition.AETransitionItem
import layout.ae.ui.view.DrawCubicView
import layout.ae.ui.view.KeyframeSpeedUI
import layout.common.SeekBarWithAddAndMinus
import layout.common.views.MyImageView
import layout.maker.myseekbar.MySeekBar
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

/**
 * Bound to a single node of layer for its whole life; workspace supplies the activity, undo
 * manager, preview seeking and view stack used throughout.
 */
class TransitionAdjutUI(
    val workspace: EditorView,
    val node: TransitionNode,
    val layer: TransitionLayer,
) : ViewBaseImpl(workspace.currentActivity) {
    /**
     * Inflated with this view as parent and attached immediately, so every binding view exists
     * before init wires listeners to it.
     */
    private val binding = TransitionAdjustBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Closures that write pending slider edits to the undo history; destroy() runs and clears
     * them, and so does ParamsPanel before its views are rebuilt or dropped.
     */
    private val pendingActions = ArrayList<() -> Unit>()
    /**
     * Sizes this view from getViewLayoutHeight(); the refreshHeight, applyHeight and restoreHeight
     * calls below all go through it.
     */
    private val lifecycleHelper = ContainerHeightHelper(workspace, this) { getViewLayoutHeight() }

    // Incremented whenever pending asynchronous results must be discarded.
    @Volatile
    private var sessionId = 0L
    /**
     * Id of the resource most recently requested from the picker; onResourceSelected ignores any
     * resource whose id differs, and onResourceCleared resets it to null.
     */
    private var pendingResId: String? = null

    /**
     * Volatile because worker-thread loaders read it, directly or through isActive(), before
     * posting results back.
     */
    @Volatile
    private var destroyed = false

    /**
     * Stopping or destroying the host activity tears the panel down and pops the view stack back
     * to this view.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY) {
            destroy()
            workspace.rootViewStack.popUntil(this)
        }
    }

    /**
     * Reacts to changes in layer's node list. An add event for this node also bumps sessionId so
     * in-flight loads are dropped; add and update events for this node also rebuild the params
     * panel, while every other event refreshes only this panel.
     */
    private val layerListener = object : TransitionLayer.NodeListener {
        override fun onNodeAdded(node: TransitionNode) {
            if (node === this@TransitionAdjutUI.node) {
                sessionId++
                relayout(true)
            }
        }

        // A removal may be of this node itself; relayout re-checks isActive() before touching any
        // view.
        override fun onNodeRemoved(node: TransitionNode) {
            relayout()
        }

        override fun onNodeUpdated(node: TransitionNode) {
            if (node === this@TransitionAdjutUI.node)
                relayout(true)
        }

        override fun onNodeLinked(node: TransitionNode) {
            relayout()
        }
    }

    /**
     * Backs the duration property; its callback re-syncs the seek bar and label whenever the
     * binding reports a change, unless the panel is already destroyed.
     */
    private val undoBinding = DependencyUndoBinding(true, node.timeContext, this, workspace.undoManage) { ui, _ ->
        if (!ui.destroyed)
            ui.refreshControlsState()
    }

    /**
     * Written by the duration seek bar on every progress step and set to null when a drag ends or
     * the panel is destroyed; what reads and writes do is handled by undoBinding.
     */
    var duration: Double? by undoBinding

    /**
     * Exposes the same binding instance used internally.
     */
    val ff: TransitionAdjustBinding
        get() = binding

    /**
     * Measures mainBody at the container's exact width (screen width while the container has no
     * width yet) with unbounded height, adds 48dp, and caps the result at computeMaxHeight.
     * Example: density 2.0, body 500px, cap 990px gives min(990, 96 + 500) = 596.
     */
    override fun getViewLayoutHeight(): Int {
        val width = workspace.rootViewStack.container.width.takeIf { it > 0 }
            ?: resources.displayMetrics.widthPixels
        val specWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        val specHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        binding.mainBody.measure(specWidth, specHeight)
        val max = computeMaxHeight(workspace)
        val desired = dp(48) + binding.mainBody.measuredHeight
        return min(max, desired)
    }

    init {
        binding.hideButton.tag = "legacy_transition_close"
        binding.sourceCard.tag = "legacy_transition_source"
        binding.targetCard.tag = "legacy_transition_target"
        binding.effectCard.tag = "legacy_transition_effect"
        binding.durationSeekBar.tag = "legacy_transition_duration"
        binding.preview.tag = "legacy_transition_preview"
        binding.params.tag = "legacy_transition_parameters"
        binding.speed.tag = "legacy_transition_speed"
        binding.more.tag = "legacy_transition_more"
        binding.text173.tag = "legacy_transition_delete"

        binding.hideButton.setOnClickListener { workspace.rootViewStack.popUntil(this) }
        binding.text173.setOnClickListener { removeTransition() }
        binding.effectCard.setOnClickListener { showResourcePicker() }
        binding.selectTransition.setOnClickListener { showResourcePicker() }
        // The preview button runs commitDuration, which narrows the workspace crop region to this
        // transition's span.
        binding.preview.setOnClickListener { commitDuration() }
        binding.params.setOnClickListener { openParamsPanel() }
        binding.speed.setOnClickListener { showCurveEditor() }
        binding.more.setOnClickListener { showMoreMenu() }
        binding.resetDefault.setOnClickListener { resetNodeSpeed() }
        // text169 copies the duration, applyFilter copies the interpolator and applySpeed copies
        // the transition item to the layer's other nodes.
        binding.text169.setOnClickListener { applyDurationToAll() }
        binding.applyFilter.setOnClickListener { applyInterpolatorToAll() }
        binding.applySpeed.setOnClickListener { applyTransitionToAll() }

        // A drag clamps and writes duration live and seeks the preview to the node start;
        // saveState runs once when the drag begins.
        binding.durationSeekBar.setOnSeekBarChangeListener(object : MySeekBar.MySeekBarListener {
            override fun onStopTracking(progress: Float) {
                // Ends the drag by setting duration to null, the same value destroy() writes.
                this@TransitionAdjutUI.duration = null
            }

            override fun onStartTracking() {
                workspace.saveState()
            }

            override fun onProgressChanged(progress: Float) {
                if (!isActive())
                    return
                // Clamped to [0, maxDuration], with a negative maxDuration treated as 0; e.g.
                // maxDuration 1.2 and progress 1.5 store 1.2.
                duration = progress.toDouble().coerceIn(
                    0.0,
                    node.maxDuration().coerceAtLeast(0.0)
                )
                refreshControlsState()
                workspace.seekTo(node.absoluteStart(), false)
            }
        })
        // Registered here and removed only in destroy(), so a constructed panel keeps receiving
        // node events until it is destroyed.
        layer.nodeListeners.add(layerListener)
        workspace.currentActivity.lifecycle.addObserver(lifecycleObserver)
        binding.sourceName.text = node.mainLayer.getLayerName()
        // A node with no following layer shows the missing-target string instead of a layer name.
        binding.targetName.text = node.nextLayer?.getLayerName()
            ?: context.getString(R.string.image_transition_missing_target)
        // Placeholder icons are set synchronously; only image layers get a decoded frame later.
        loadThumbnail(node.mainLayer, binding.sourceThumb)
        loadThumbnail(node.nextLayer, binding.targetThumb)
        // The first full refresh also sizes the panel through lifecycleHelper.
        refreshUi()
    }

    /**
     * Live only when the panel is not destroyed, the node is still one of layer's sublayers
     * (checked by identity), its main layer is still owned by layer, and layer is still found in
     * its container parent; a null parent yields -1 and so false.
     */
    private fun isActive(): Boolean {
        if (destroyed || !layer.getSublayers().any { it === node } ||
            node.mainLayer.ownerLayer !== layer
        ) {
            return false
        }
        return (layer.containerParent?.indexOfLayer(layer) ?: -1) >= 0
    }

    /**
     * Rounds to the nearest pixel; e.g. 48dp at density 2.75 gives 132.0 + 0.5, truncated to 132.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Redraws everything shown from node's current transition item and does nothing once
     * destroyed. With no item, the delete button and option area hide and the speed, more and
     * params buttons are disabled.
     */
    fun refreshUi() {
        if (destroyed)
            return
        val item = node.transitionItem()
        // A null show name goes straight to the select-transition string; a blank one tries resId
        // first and then that string.
        binding.selectTransition.text = item?.let { rr ->
            val currentLanguage = LanguageUtils.getCurrentLanguage()
            val item1 = rr.getShowName(currentLanguage) ?: context.getString(R.string.selecttransition)
            item1.ifBlank { rr.resId ?: context.getString(R.string.selecttransition) }

        } ?: context.getString(R.string.selecttransition)


        // The placeholder is set before the URL load, so a node without a preview never keeps an
        // earlier image.
        binding.image71.setImageResource(R.drawable.no_transition)
        item?.previewUri?.takeIf { it.isNotBlank() }
            ?.let { MyImageView.loadImageUrl(binding.image71, it) }
        binding.text173.visibility = if (item == null) View.GONE else View.VISIBLE
        binding.transitionOptions.visibility = if (item != null) View.VISIBLE else View.GONE
        // Params needs at least one adjustable uniform, not merely an item.
        binding.params.isEnabled = item?.filterAdjustableUniforms()?.isNotEmpty() == true
        binding.speed.isEnabled = item != null
        binding.more.isEnabled = item != null
        // Runs before the alpha loop because it recomputes preview.isEnabled, which the loop
        // reads.
        refreshControlsState()
        listOf(
            binding.params, binding.speed, binding.more,
            binding.preview
        ).forEach {
            // Disabled controls are dimmed to 45% opacity.
            it.alpha = if (it.isEnabled) 1f else 0.45f
        }
        lifecycleHelper.refreshHeight()
    }

    private fun createLabel(value: String): TextView {
        val view = TextView(context)
        view.text = value
        view.textSize = 14f
        view.gravity = Gravity.CENTER_VERTICAL
        view.setTextColor(view.context.getColor(R.color.text))
        return view
    }

    /**
     * Builds a tappable text option at least 48dp high, tagged with key and announced by its own
     * text.
     */
    private fun createOptionViewWithKey(value: String, key: String, callback: () -> Unit): TextView {
        val view = createLabel(value)
        view.tag = key
        view.gravity = Gravity.CENTER
        view.minimumHeight = dp(48)
        view.setPadding(dp(10), 0, dp(10), 0)
        view.isFocusable = true
        view.contentDescription = value
        view.setOnClickListener { callback() }
        return view
    }

    //region resource
    private fun onResourceSelected(
        resourceRef: Ref.ObjectRef<UseResourceUI?>,
        resource: AECommonResource,
    ) {
        // Captured after onResourceChosen has bumped the counter for this pick; both the
        // background load and its main-thread result compare against it.
        val currentSession = sessionId
        // Drops callbacks for any resource other than the one last requested, and drops everything
        // while the panel is inactive.
        if (!isActive() || pendingResId != resource.resId)
            return
        // Item construction and file copying run off the main thread.
        ThreadPools.submitNonNetwork {
            loadTransitionResource(resource, currentSession, resourceRef)
        }
    }

    /**
     * Runs on a worker thread. A null transition throws into the catch and shows the failure
     * toast, and a resource that needs a newer app version only shows a toast. Otherwise it copies
     * the item with the resource's preview URI, copies the downloaded resource directory into the
     * composition root under the same id, and applies the result on the main thread.
     */
    private fun loadTransitionResource(
        resource: AECommonResource,
        currentSession: Long,
        resourceRef: Ref.ObjectRef<UseResourceUI?>,
    ) {
        try {
            val transition = checkNotNull(resource.getTransition())
            // e.g. minVer 120 on versionCode 118 stops here without copying anything.
            if (transition.minVer > AppInfo.versionCode) {
                ThreadPools.postOnMain {
                    if (isActive() && currentSession == sessionId) {
                        ToastUtils.showShortToast(
                            context,
                            R.string.upgradetoapptousetransition
                        )
                    }
                }
                return
            }
            // Re-checked after the version test so no files are copied for a stale session.
            if (!isActive() || currentSession != sessionId)
                return
            // The node receives a copy, not the resource's own item, so its lists, uniform entries
            // and control points are not shared with the resource.
            val target = copyTransitionItem(transition).apply {
                previewUri = resource.previewUri
            }.also {
                FileUtils.copyDirByPath(
                    FileUtils.getOrCreateSubDir(
                        FileUtils.getDownloadResDir(SearchLauncher.transitionType),
                        resource.resId
                    ),
                    FileUtils.getOrCreateSubDir(
                        workspace.composition.rootDir,
                        resource.resId
                    )
                )
            }
            ThreadPools.postOnMain {
                applyResource(currentSession, resourceRef, target)
            }
        } catch (error: Exception) {
            AppLogger.error("TransitionAdjust", error)
            // The failure toast appears only if the load still belongs to the current session.
            ThreadPools.postOnMain {
                if (isActive() && currentSession == sessionId) {
                    ToastUtils.showShortToast(
                        context,
                        R.string.image_transition_resource_failed
                    )
                }
            }
        }
    }

    /**
     * Main-thread end of a load: re-checks the session, sets the item as one undoable step, closes
     * the picker if it was stored, and previews the node's span.
     */
    private fun applyResource(
        currentSession: Long,
        resourceRef: Ref.ObjectRef<UseResourceUI?>,
        target: AETransitionItem,
    ) {
        if (!isActive() || currentSession != sessionId)
            return
        runUndoable(listOf(node)) { node.setTransitionItem(target) }
        resourceRef.element?.let(workspace.rootViewStack::popUntil)
        workspace.seekPreview(
            node.absoluteStart(),
            node.absoluteEnd()
        )
    }

    /**
     * Runs when the picker requests a selection. It invalidates older loads and records the id
     * that the following selection callback must match.
     */
    private fun onResourceChosen(resource: AECommonResource) {
        sessionId++
        pendingResId = resource.resId
    }

    /**
     * The picker's clear callback cancels any pending load; refreshUi only redraws and does not
     * remove the node's item.
     */
    private fun onResourceCleared() {
        sessionId++
        pendingResId = null
        if (isActive())
            refreshUi()
    }

    //endregion
    //region curve
    private var pendingCurveCancel: (() -> Unit)? = null

    /**
     * Adds one undo entry from the interpolator saved at drag start to the node's current one,
     * only when they differ and the session is unchanged. It always clears the saved value so the
     * next drag starts fresh.
     */
    private fun onCurveChanged(oldCurveRef: Ref.ObjectRef<InterpolatorItem?>, currentSession: Long) {
        oldCurveRef.element?.let { oldCurve ->
            val newCurve = node.getInterpolator()
            if (isActive() && currentSession == sessionId && oldCurve != newCurve) {
                workspace.undoManage.add(
                    SingleInterpolatorAction(this, newCurve, oldCurve)
                )
            }
        }
        oldCurveRef.element = null
    }

    /**
     * Runs when the curve editor leaves the stack: it records any unfinished drag, then
     * deactivates the listener and forgets the pending closure.
     */
    private fun onCurveClosed(
        cancelCurve: () -> Unit,
        activeRef: Ref.BooleanRef,
    ) {
        cancelCurve()
        activeRef.element = false
        pendingCurveCancel = null
    }

    /**
     * Opens the speed curve editor seeded from the interpolator's ctr0 and ctr1 points; either
     * becomes null if reading it throws. The listener applies each path change live and records
     * one SingleInterpolatorAction per drag.
     */
    fun showCurveEditor() {
        if (!isActive() || node.transitionItem() == null)
            return
        workspace.saveState()
        val currentSession = sessionId
        val interpolator = node.getInterpolator()
        val ctrl0 = runCatching { interpolator.getPointValue("ctr0") }.getOrNull()
        val ctrl1 = runCatching { interpolator.getPointValue("ctr1") }.getOrNull()
        val speedUi = KeyframeSpeedUI(workspace.currentActivity, workspace, ctrl0, ctrl1)
        // Cleared when the editor closes, so callbacks that arrive later are ignored even if the
        // session is unchanged.
        val activeRef = Ref.BooleanRef()
        activeRef.element = true
        val oldCurveRef = Ref.ObjectRef<InterpolatorItem?>()
        // Invoked at drag end, on close and on destroy; each call records at most one undo entry
        // and resets oldCurveRef.
        val cancelCurve = { onCurveChanged(oldCurveRef, currentSession) }
        pendingCurveCancel = cancelCurve
        speedUi.onPathListner = object : DrawCubicView.PathListener {
            override fun onEnd() {
                if (activeRef.element && isActive() && currentSession == sessionId) {
                    cancelCurve()
                }
            }

            override fun onChanged(start: PointF, ctrl: PointF, ctr2: PointF, end: PointF) {
                if (activeRef.element && isActive() && currentSession == sessionId) {
                    try {
                        // Captures the starting curve if onBegin did not run for this drag.
                        if (oldCurveRef.element == null) {
                            oldCurveRef.element = node.getInterpolator()
                        }
                        // Only the two inner control points shape the interpolator; start and end
                        // are not used.
                        node.setInterpolator(InterpolatorItem.fromPath(ctrl, ctr2))
                    } catch (e: Exception) {
                        AppLogger.error("TransitionAdjust", e)
                    }
                }
            }

            override fun onBegin() {
                if (activeRef.element && isActive() && currentSession == sessionId) {
                    // Reset at every drag start, so each drag produces its own undo step.
                    oldCurveRef.element = node.getInterpolator()
                }
            }
        }
        speedUi.addOnpopCallback { onCurveClosed(cancelCurve, activeRef) }
        workspace.rootViewStack.push(speedUi)
    }

    //endregion
    fun runUndoable(nodes: List<TransitionNode>, changes: () -> Unit) {
        if (!isActive() || nodes.isEmpty())
            return
        workspace.saveState()
        val oldStates = nodes.map(::NodeSnapshot)
        changes()
        workspace.undoManage.add(
            NodeChangeAction(nodes, oldStates, nodes.map(::NodeSnapshot))
        )
        refreshUi()
    }

    /**
     * Syncs the duration seek bar and label with node's timing. The bar's scale reaches at least
     * one frame duration even when maxDuration is smaller, while the selectable limit stays [0,
     * maxDuration].
     */
    private fun refreshControlsState() {
        val maxDuration = node.maxDuration().coerceAtLeast(0.0).toFloat()
        binding.durationSeekBar.setMinAndMaxValue(
            0f,
            maxOf(maxDuration, layer.getFrameDuration()),
            layer.getFrameDuration()
        )
        binding.durationSeekBar.setLimitMinAndMax(0f, maxDuration)
        binding.durationSeekBar.setValue(node.timeContext.w()!!.toFloat())
        // timeContext.w() is divided by 1000 and shown with three decimals; e.g. 1500 shows as
        // 1.500 s in an English locale.
        binding.durationValue.text = String.format(
            Locale.getDefault(),
            "%.3f s",
            node.timeContext.w()!! / 1000.0
        )
        // Preview needs an item, a following layer and a positive span.
        binding.preview.isEnabled = node.transitionItem() != null && node.nextLayer != null &&
                node.absoluteEnd() > node.absoluteStart()
        binding.preview.alpha = if (binding.preview.isEnabled) 1f else 0.45f
    }

    //region duration
    fun commitDuration() {
        if (!isActive() || !binding.preview.isEnabled)
            return
        val start = node.absoluteStart()
        val end = node.absoluteEnd()
        if (!start.isFinite() || !end.isFinite() || end <= start)
            return
        workspace.saveState()
        workspace.setCropRegion(start, end)
        workspace.seekTo(start, false)
        workspace.clearSelection()
    }

    //endregion
    //region parameters
    private var paramsPanel: ParamsPanel? = null

    //endregion
    override fun setActive(isActive: Boolean) {
        if (!isActive) {
            lifecycleHelper.applyHeight(computeMaxHeight(workspace))
        } else if (!destroyed) {
            lifecycleHelper.restoreHeight()
            if (binding.preview.isEnabled) {
                workspace.setCropRegion(
                    node.absoluteStart(),
                    node.absoluteEnd()
                )
            }
        }
    }

    /**
     * destroy() runs first, so listeners and pending edits are handled before the height is
     * restored and the base class tears down.
     */
    override fun onDestroy() {
        destroy()
        lifecycleHelper.restoreHeight()
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Posted so the height is measured after the layout for the new configuration.
        post {
            if (!destroyed)
                lifecycleHelper.refreshHeight()
        }
    }

    /**
     * Runs the refresh on the UI thread and only while the panel is live; includePanel also
     * rebuilds the params rows.
     */
    private fun relayout(includePanel: Boolean = false) {
        ThreadPools.runOnUiThread {
            if (isActive()) {
                refreshUi()
                if (includePanel)
                    paramsPanel?.rebuildParams()
            }
        }
    }

    /**
     * Idempotent teardown. Pending curve and slider recorders run before destroyed is set, because
     * they check isActive(), which is false once destroyed. Bumping sessionId afterwards discards
     * resource loads still in flight; then listeners are removed and the workspace state is saved
     * and the preview refreshed.
     */
    fun destroy() {
        if (destroyed) return
        duration = null
        pendingCurveCancel?.invoke()
        pendingActions.toList().forEach { it.invoke() }
        pendingActions.clear()
        destroyed = true
        sessionId++
        layer.nodeListeners.remove(layerListener)
        workspace.currentActivity.lifecycle.removeObserver(lifecycleObserver)
        workspace.saveState()
        workspace.refreshPreview()
    }

    /**
     * Passes node's timeContext.w() value to timeContext.A on every other sublayer, keeping each
     * node's previous value for DurationChangeAction.
     */
    fun applyDurationToAll() {
        val others = layer.getSublayers().filterNot { it === node }
        val value = node.timeContext.w()!!
        if (!isActive() || others.isEmpty())
            return
        val oldValues = others.map { it.timeContext.w()!! }
        others.forEach { it.timeContext.A(value) }
        workspace.undoManage.add(
            DurationChangeAction(others, value, oldValues)
        )
    }

    /**
     * Gives every other sublayer node's current item inside one undoable step; with no item
     * nothing happens.
     */
    fun applyTransitionToAll() {
        val item = node.transitionItem() ?: return
        val others = layer.getSublayers().filterNot { it === node }
        runUndoable(others) {
            others.forEach { transitionNode ->
                transitionNode.setTransitionItem(item)
            }
        }
    }

    /**
     * Same pattern as applyDurationToAll, for the interpolator, recorded as
     * InterpolatorChangeAction.
     */
    fun applyInterpolatorToAll() {
        val others = layer.getSublayers().filterNot { it === node }
        val value = node.getInterpolator()
        if (!isActive() || others.isEmpty())
            return
        val oldValues = others.map { it.getInterpolator() }
        others.forEach { it.setInterpolator(value) }
        workspace.undoManage.add(
            InterpolatorChangeAction(others, value, oldValues)
        )
    }

    /**
     * Calls node.refreshUniforms() as one undoable step; the overflow default-values entry and the
     * params panel's defaults button both land here.
     */
    fun resetNodeSpeed() {
        runUndoable(listOf(node)) {
            node.refreshUniforms()
        }
    }

    /**
     * Clears the item undoably and closes this panel; does nothing when there is no item to
     * remove.
     */
    fun removeTransition() {
        if (node.transitionItem() == null || !isActive())
            return
        runUndoable(listOf(node)) { node.setTransitionItem(null) }
        workspace.rootViewStack.popUntil(this)
    }

    /**
     * Pushes the resource picker preselected on the current resId. resourceRef lets the async
     * apply step pop the picker later; onSelectionRequested leads to onResourceChosen, and the
     * selection callback loads through onResourceSelected.
     */
    fun showResourcePicker() {
        if (!isActive())
            return
        workspace.saveState()
        val resourceRef = Ref.ObjectRef<UseResourceUI?>()
        val resourceUi = UseResourceUI(
            SearchLauncher.transitionType,
            node.transitionItem()?.resId ?: "",
            workspace.currentFragmentManage,
            workspace.rootViewStack,
            workspace.currentIndex,
            workspace.currentActivity,
            { resource -> onResourceSelected(resourceRef, resource) },
            { onResourceCleared() },
            false
        ).apply { guardSelectionCallbacks = true }

        resourceUi.onSelectionRequested = { resource ->
            onResourceChosen(resource)
        }
        resourceRef.element = resourceUi
        workspace.rootViewStack.push(resourceUi)
    }

    /**
     * Builds the overflow menu with four entries ordered 0 to 3; the default-values entry is
     * enabled only when the item has adjustable uniforms.
     */
    fun showMoreMenu() {
        if (!isActive())
            return
        val popupMenu = PopupMenu(
            ContextThemeWrapper(context, R.style.TransitionMorePopupTheme),
            binding.more,
            Gravity.END
        )
        popupMenu.menu.add(
            0,
            MENU_APPLY_TRANSITION,
            0,
            R.string.appytoothers
        )
        popupMenu.menu.add(
            0,
            MENU_APPLY_SPEED,
            1,
            R.string.applyspeed
        )
        popupMenu.menu.add(
            0,
            MENU_APPLY_FILTERS,
            2,
            R.string.applyfilters
        )
        val item = popupMenu.menu.add(
            0,
            MENU_DEFAULT_VALUES,
            3,
            R.string.default_value
        )
        item.isEnabled = node.transitionItem()?.filterAdjustableUniforms()
            ?.isNotEmpty() == true
        popupMenu.setOnMenuItemClickListener(::onMoreMenuItem)
        popupMenu.show()
    }

    /**
     * Returns false, leaving the click unconsumed, once the panel is no longer live. Ids map as
     * follows: apply-transition to applyDurationToAll, apply-speed to applyInterpolatorToAll,
     * apply-filters to applyTransitionToAll, and default values to resetNodeSpeed.
     */
    private fun onMoreMenuItem(item: MenuItem): Boolean {
        if (!isActive())
            return false
        when (item.itemId) {
            MENU_APPLY_TRANSITION -> applyDurationToAll()
            MENU_APPLY_SPEED -> applyInterpolatorToAll()
            MENU_APPLY_FILTERS -> applyTransitionToAll()
            MENU_DEFAULT_VALUES -> resetNodeSpeed()
        }
        return true
    }

    /**
     * Opens only when params is enabled, that is, when the item has adjustable uniforms; the new
     * panel replaces any stored reference.
     */
    fun openParamsPanel() {
        if (!isActive() || !binding.params.isEnabled)
            return
        workspace.saveState()
        val panel = ParamsPanel()
        paramsPanel = panel
        workspace.rootViewStack.push(panel)
    }

    /**
     * Reads the node's value for the uniform or, if the node has none, the uniform's default. A
     * scalar becomes a one-element array and an array is cloned, so callers may change the result
     * without touching stored data; any other type throws.
     */
    fun getUniformValues(uniform: AEUniformItem): IntArray {
        val variable = node.uniforms()[uniform.name] ?: uniform.toVariable()
        return when (val value = variable.getObj()) {
            is Int -> intArrayOf(value)
            is IntArray -> value.clone()
            else -> error("Unsupported adjustable uniform ${uniform.name}")
        }
    }

    /**
     * Type INDEX_0 stores only value[0] and other types store a clone. This path passes false as
     * the third argument, whereas undo and redo pass true.
     */
    private fun setUniformValue(uniform: AEUniformItem, value: IntArray) {
        node.putUniform(
            uniform.name,
            if (uniform.type == MaterialConfig.INDEX_0) {
                value[0]
            } else {
                value.clone()
            },
            false
        )
    }

    /**
     * Adds an undo entry only when the arrays differ; both are cloned so later changes by the
     * caller cannot alter the recorded values.
     */
    private fun recordUniformEdit(
        uniform: AEUniformItem,
        oldValue: IntArray,
        newValue: IntArray,
    ) {
        if (oldValue.contentEquals(newValue))
            return
        val before = oldValue.clone()
        val after = newValue.clone()
        workspace.undoManage.add(object : UserAction() {
            override fun perform() {
                node.putUniform(
                    uniform.name,
                    if (uniform.type == MaterialConfig.INDEX_0) after[0] else after.clone(),
                    true
                )
            }

            override fun undo() {
                node.putUniform(
                    uniform.name,
                    if (uniform.type == MaterialConfig.INDEX_0) before[0] else before.clone(),
                    true
                )
            }
        })
    }

    /**
     * Shows a placeholder at once; only layers of type AudioImageLayer are decoded, on a worker
     * thread.
     */
    fun loadThumbnail(layer: Layer?, target: ImageView) {
        target.setImageResource(android.R.drawable.ic_menu_gallery)
        if (layer is AudioImageLayer) {
            ThreadPools.submitNonNetwork {
                loadThumbnailAsync(
                    this,
                    layer,
                    target,
                )
            }
        }
    }

    /**
     * The bitmap is set on the main thread only if the panel is not destroyed and the bitmap is
     * not recycled.
     */
    private fun loadThumbnailAsync(ui: TransitionAdjutUI, layer: AudioImageLayer, target: ImageView) {
        val bitmap = runCatching {
            // The first frame of the layer's media is decoded off the main thread; the view
            // scales it down. Failures leave the placeholder icon in place.
            layer.getBitmapAtTime(0.0)
        }.getOrNull()
        ThreadPools.postOnMain {
            if (!ui.destroyed && bitmap != null && !bitmap.isRecycled) {
                target.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Index-aligned lists: nodes[i] is restored from oldStates[i] or newStates[i], so all three
     * lists must have the same length.
     */
    class NodeChangeAction(
        private val nodes: List<TransitionNode>,
        private val oldStates: List<NodeSnapshot>,
        private val newStates: List<NodeSnapshot>,
    ) : UserAction() {
        override fun perform() {
            nodes.indices.forEach { index ->
                newStates[index].restore(nodes[index])
            }
        }

        override fun undo() {
            nodes.indices.forEach { index ->
                oldStates[index].restore(nodes[index])
            }
        }
    }

    /**
     * Undo entry for one curve drag on ui.node.
     */
    private class SingleInterpolatorAction(
        val ui: TransitionAdjutUI,
        private val newValue: InterpolatorItem,
        private val oldValue: InterpolatorItem,
    ) : UserAction() {
        override fun perform() {
            ui.node.setInterpolator(newValue)
        }

        override fun undo() {
            ui.node.setInterpolator(oldValue)
        }
    }

    /**
     * Redo writes the one shared value to every node; undo restores each node's own earlier value
     * by index.
     */
    private class DurationChangeAction(
        private val nodes: List<TransitionNode>,
        private val value: Double,
        private val oldValues: List<Double>,
    ) : UserAction() {
        override fun perform() {
            nodes.forEach { it.timeContext.A(value) }
        }

        override fun undo() {
            nodes.indices.forEach { index ->
                nodes[index].timeContext.A(oldValues[index])
            }
        }
    }

    private class InterpolatorChangeAction(
        private val nodes: List<TransitionNode>,
        private val value: InterpolatorItem,
        private val oldValues: List<InterpolatorItem>,
    ) : UserAction() {
        override fun perform() {
            nodes.forEach { it.setInterpolator(value) }
        }

        override fun undo() {
            nodes.indices.forEach { index ->
                nodes[index].setInterpolator(oldValues[index])
            }
        }
    }

    /**
     * Captures the item, a copy of the uniform map, the interpolator and state.fDuration when
     * constructed.
     */
    class NodeSnapshot(node: TransitionNode) {
        val item = node.transitionItem()
        val variables = copyVariableMap(node.uniforms())
        val interpolator = node.getInterpolator()
        val duration = node.state.fDuration

        /**
         * Copies the uniforms again on restore, so the snapshot's map is never handed to the node
         * and can be restored any number of times; the duration goes back through timeContext.A.
         */
        fun restore(node: TransitionNode) {
            node.setTransitionItem(item)
            node.replaceUniforms(copyVariableMap(variables))
            node.setInterpolator(interpolator)
            node.timeContext.A(duration)
        }
    }

    /**
     * Panel for editing the adjustable uniforms of the current transition.
     */
    inner class ParamsPanel : ViewBaseImpl(workspace.currentActivity) {
        /**
         * False once onDestroy has run; slider and colour callbacks check it together with the
         * outer isActive() and the session.
         */
        var alive = true
            private set
        private val header = LinearLayout(context)
        private val paramsContainer = LinearLayout(context)

        /**
         * A separate height helper for this panel, which always takes computeMaxHeight.
         */
        private val lifecycleHelper = ContainerHeightHelper(workspace, this) { getViewLayoutHeight() }

        /**
         * Layout is a toolbar row with close, title and defaults, above a scroll view that takes
         * the remaining height and holds the uniform rows.
         */
        init {
            header.orientation = LinearLayout.VERTICAL
            paramsContainer.orientation = LinearLayout.VERTICAL
            paramsContainer.setPadding(dp(12), 0, dp(12), dp(8))
            setBackgroundColor(context.getColor(R.color.bkground))

            val toolbar = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    createOptionViewWithKey(
                        "\u00d7",
                        "legacy_transition_parameters_close"
                    ) { closePanel() },
                    LinearLayout.LayoutParams(dp(48), dp(48))
                )
                addView(
                    createLabel(context.getString(R.string.transition_param)),
                    LinearLayout.LayoutParams(0, dp(48), 1f)
                )
                addView(
                    createOptionViewWithKey(
                        context.getString(R.string.default_value),
                        "legacy_transition_defaults"
                    ) { resetToDefaults() }
                )
            }
            header.addView(toolbar)
            header.addView(ScrollView(context).apply { addView(paramsContainer) },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            )
            addView(
                header,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            rebuildParams()
        }

        override fun getViewLayoutHeight(): Int {
            return computeMaxHeight(workspace)
        }

        /**
         * Only restores the height on becoming active; nothing happens when the panel is covered.
         */
        override fun setActive(isActive: Boolean) {
            if (isActive)
                lifecycleHelper.restoreHeight()
        }

        /**
         * Rebuilds the rows for the current item. Pending slider recorders run first so a drag in
         * progress is recorded before its views go. The session is captured now, and each row's
         * callbacks drop their work once it changes. Colour uniforms (INDEX_13) get a tappable
         * swatch row; every other uniform gets a label and a 0 to 100 slider per component.
         */
        fun rebuildParams() {
            if (!alive || destroyed)
                return
            pendingActions.toList().forEach { it.invoke() }
            pendingActions.clear()
            paramsContainer.removeAllViews()
            val currentSession = sessionId
            val item = node.transitionItem()
            item?.filterAdjustableUniforms()?.forEach { uniform ->
                val name = uniform.getShowName().ifBlank { uniform.name }
                if (uniform.type == MaterialConfig.INDEX_13) {
                    val colorView = createOptionViewWithKey(
                        name,
                        "legacy_transition_param_${uniform.name}"
                    ) {
                        openColorPicker(this, this@TransitionAdjutUI, currentSession, uniform)
                    }
                    val current = getUniformValues(uniform)
                    // Swatch built from percentages stored as r, g, b, a; e.g. [100, 50, 0, 100]
                    // gives alpha 255, red 255, green 127, blue 0.
                    colorView.setCompoundDrawables(
                        ColorDrawable(
                            Color.argb(
                                current[3] * 255 / 100,
                                current[0] * 255 / 100,
                                current[1] * 255 / 100,
                                current[2] * 255 / 100
                            )
                        ).apply {
                            setBounds(0, 0, dp(24), dp(24))
                        },
                        null,
                        null,
                        null
                    )
                    paramsContainer.addView(colorView)
                } else {
                    val values = getUniformValues(uniform)
                    values.indices.forEach { index ->
                        val value = createLabel("")
                        // Single-value uniforms use the plain name; components are suffixed x, y,
                        // z, w by index.
                        val itemName = if (values.size == 1) {
                            name
                        } else {
                            "$name ${listOf("x", "y", "z", "w")[index]}"
                        }
                        paramsContainer.addView(LinearLayout(context).apply {
                            gravity = Gravity.CENTER_VERTICAL
                            addView(createLabel(itemName), LinearLayout.LayoutParams(0, dp(40), 1f))
                            addView(value)
                        })
                        paramsContainer.addView(
                            SeekBarWithAddAndMinus(context).apply {
                                tag = "legacy_transition_param_${uniform.name}_$index"
                                contentDescription = itemName
                                setMinAndMaxValue(0f, 100f, 1f)
                                setLimitMinAndMax(0f, 100f)
                                setValue(getUniformValues(uniform)[index].toFloat())
                                value.text = "${getUniformValues(uniform)[index]}%"
                                // Holds the values from the start of a drag; null means there is
                                // no unrecorded change.
                                val oldValue = Ref.ObjectRef<IntArray?>()
                                val recordColor = {
                                    revertColor(oldValue, this@ParamsPanel, this@TransitionAdjutUI, currentSession, uniform)
                                }
                                // Registered so the drag is still recorded if the panel is rebuilt
                                // or destroyed mid-drag.
                                pendingActions.add(recordColor)
                                setOnSeekBarChangeListener(
                                    object : MySeekBar.MySeekBarListener {
                                        override fun onStartTracking() {
                                            if (!this@ParamsPanel.alive || !isActive() || currentSession != sessionId)
                                                return
                                            oldValue.element = getUniformValues(uniform)
                                        }

                                        override fun onProgressChanged(progress: Float) {
                                            if (!this@ParamsPanel.alive || !isActive() || currentSession != sessionId)
                                                return
                                            // Covers progress updates that arrive without a
                                            // preceding onStartTracking.
                                            if (oldValue.element == null) {
                                                oldValue.element = getUniformValues(uniform)
                                            }
                                            // A fresh copy on each step with only this component
                                            // changed, clamped to 0 to 100; e.g. progress 104.7
                                            // stores 100.
                                            val newValue = getUniformValues(uniform)
                                            newValue[index] =
                                                progress.toInt().coerceIn(0, 100)
                                            setUniformValue(uniform, newValue)
                                            value.text = "${newValue[index]}%"
                                        }

                                        override fun onStopTracking(progress: Float) {
                                            recordColor()
                                        }
                                    }
                                )
                            },
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48))
                        )

                    }

                }
            }
            lifecycleHelper.refreshHeight()
        }

        /**
         * Flushes recorders before alive becomes false, because revertColor records only while the
         * panel is alive.
         */
        override fun onDestroy() {
            if (!alive)
                return
            pendingActions.toList().forEach { it.invoke() }
            pendingActions.clear()
            alive = false
            // Clears the outer reference only if it still points here, so a newer panel is not
            // forgotten.
            if (paramsPanel === this) {
                paramsPanel = null
            }
            lifecycleHelper.restoreHeight()
            super.onDestroy()
        }

        private fun closePanel() {
            workspace.rootViewStack.popUntil(this)
        }

        private fun resetToDefaults() {
            resetNodeSpeed()
        }

        /**
         * Opens the colour picker on the current percentages. On a pick it re-checks liveness,
         * converts each channel back to a percentage, stores and records the edit, and rebuilds
         * the rows to refresh the swatch.
         */
        private fun openColorPicker(
            panel: ParamsPanel,
            ui: TransitionAdjutUI,
            session: Long,
            uniform: AEUniformItem,
        ) {
            if (!panel.alive || !ui.isActive() || session != ui.sessionId) return
            val current = ui.getUniformValues(uniform)
            DialogHelper.showColorPicker(
                ui.workspace.currentActivity,
                argb(current[0], current[1], current[2], current[3])
            ) { color ->
                if (!panel.alive || !ui.isActive() || session != ui.sessionId)
                    return@showColorPicker
                val picked = color!!
                // Channel conversion truncates: 128 becomes 12800 / 255 = 50.
                val newValue = intArrayOf(
                    Color.red(picked) * 100 / 255,
                    Color.green(picked) * 100 / 255,
                    Color.blue(picked) * 100 / 255,
                    Color.alpha(picked) * 100 / 255
                )
                ui.setUniformValue(uniform, newValue)
                ui.recordUniformEdit(uniform, current, newValue)
                panel.rebuildParams()
            }
        }

        // Uniform colour components are stored as percentages.
        private fun argb(
            red: Int,
            green: Int,
            blue: Int,
            alpha: Int,
        ): Int = Color.argb(
            alpha * 255 / 100,
            red * 255 / 100,
            green * 255 / 100,
            blue * 255 / 100
        )

        /**
         * Records rather than undoes. If a drag start was captured and the panel, node and session
         * are still current, it records one edit from the captured values to the node's present
         * ones; the captured value is always cleared.
         */
        private fun revertColor(
            oldValue: Ref.ObjectRef<IntArray?>,
            panel: ParamsPanel,
            ui: TransitionAdjutUI,
            session: Long,
            uniform: AEUniformItem,
        ) {
            oldValue.element?.let { oldParams ->
                if (panel.alive && ui.isActive() && session == ui.sessionId) {
                    ui.recordUniformEdit(uniform, oldParams, ui.getUniformValues(uniform))
                }
            }
            oldValue.element = null
        }

    }

    companion object {
        /**
         * Item ids for the overflow menu; onMoreMenuItem shows where each one leads.
         */
        private const val MENU_APPLY_TRANSITION = 1
        private const val MENU_APPLY_SPEED = 2
        private const val MENU_APPLY_FILTERS = 3
        private const val MENU_DEFAULT_VALUES = 4

        /**
         * Takes the root view's height (screen height before layout) and, when attached, reduces
         * it to the visible window frame. It returns 55% of that, never less than 1. Example: root
         * 2000px with a visible frame of 1800px gives 990.
         */
        fun computeMaxHeight(workspace: EditorView): Int {
            val display = workspace.rootViewStack.container.rootView
            val rootHeight = display.height
                .takeIf { it > 0 }
                ?: workspace.currentActivity.resources.displayMetrics.heightPixels
            var available = rootHeight
            if (display.isAttachedToWindow) {
                val visibleFrame = Rect()
                display.getWindowVisibleDisplayFrame(visibleFrame)
                available = min(
                    available,
                    visibleFrame.height().takeIf { it > 0 } ?: available
                )
            }
            return max(1, (available * 0.55f).toInt())
        }

        /**
         * Builds new AEVariable objects carrying only type and objstr, so the result shares no
         * variable objects with the input.
         */
        private fun copyVariableMap(variables: Map<String, AEVariable>): Map<String, AEVariable> =
            variables.mapValues { (_, value) ->
                AEVariable(null).apply {
                    type = value.type
                    objstr = value.objstr
                }
            }

        /**
         * Creates a new item with the same fields. Lists, uniform entries and control points are
         * rebuilt, while material is assigned directly.
         */
        private fun copyTransitionItem(source: AETransitionItem): AETransitionItem =
            AETransitionItem().also { target ->
                target.resId = source.resId
                target.minVer = source.minVer
                target.material = source.material
                target.previewUri = source.previewUri
                target.lang2filtername = ArrayList(source.lang2filtername)
                target.uniforms = ArrayList(source.uniforms.map { uniform ->
                    AEUniformItem(
                        uniform.name,
                        uniform.type,
                        uniform.value,
                        uniform.langs.toMutableList()
                    )
                })
                target.ctr0 = source.ctr0?.let { PointF(it.x, it.y) }
                target.ctr1 = source.ctr1?.let { PointF(it.x, it.y) }
            }
    }
}
