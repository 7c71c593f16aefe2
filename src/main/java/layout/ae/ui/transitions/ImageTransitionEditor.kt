package layout.ae.ui.transitions

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import app.ui.ToastUtils
import app.util2.AppLogger
import callbacks.EditorView
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.R
import layout.ae.transitions.ImageLayerTransitions
import layout.ae.transitions.TransitionPlanner
import ui.viewstack.ViewStack
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The image transition editor: the outgoing transition of an image layer to the image after it,
 * with its effect and duration, applied through an ImageLayerTransitions edit session so each
 * change is one undo step. Without a next image it offers to add one from the media picker.
 */
object ImageTransitionEditor {
    private const val TAG = "ImageTransitionEditor"
    private val builtinEffects = intArrayOf(0, 1, 2, 3, 4)

    /** A settings-stack panel: a title row with a close button above a body the caller fills. */
    class Panel(val workspace: EditorView, titleRes: Int, showClose: Boolean) :
        LinearLayout(workspace.activity), ViewStack.Screen {
        val title: TextView
        val close: TextView
        val body: LinearLayout
        /** Runs once when the panel leaves the stack. */
        var onPop: (() -> Unit)? = null

        init {
            orientation = VERTICAL
            setBackgroundColor(Color.parseColor("#FF202125"))
            val pad = dp(12)
            setPadding(pad, pad, pad, pad)
            val header = LinearLayout(context).apply { orientation = HORIZONTAL }
            title = TextView(context).apply {
                setText(titleRes)
                setTextColor(Color.WHITE)
                textSize = 16f
            }
            header.addView(title, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            close = TextView(context).apply {
                text = "\u2715"
                setTextColor(Color.WHITE)
                textSize = 18f
                gravity = Gravity.CENTER
                minWidth = dp(40)
                minHeight = dp(40)
                contentDescription = context.getString(R.string.image_transition_cancel)
                visibility = if (showClose) View.VISIBLE else View.GONE
            }
            header.addView(close)
            addView(header)
            body = LinearLayout(context).apply { orientation = VERTICAL }
            addView(body)
        }

        fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

        override fun getIdentifier(): Any? = null

        override fun getView(): View = this

        override fun getViewLayoutHeight(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

        override fun isReadyToPop(): Boolean = true

        override fun setActive(isActive: Boolean) {}

        override fun onResume() {}

        override fun onPause() {}

        override fun onDestroy() {
            val pop = onPop
            onPop = null
            pop?.invoke()
        }
    }

    /**
     * Opens the editor for the layer's outgoing transition; a layer that cannot carry one gets
     * the reason as a toast.
     */
    @JvmStatic
    fun showTransitionPanel(layer: Layer, editor: EditorView) {
        val requirement = ImageLayerTransitions.requirementOf(layer)
        if (requirement != 0) {
            ToastUtils.showShortToast(editor.activity, requirement)
            return
        }
        editor.saveState()
        val session = ImageLayerTransitions.EditSession(editor, layer.getContainerParent())
        val panel = Panel(editor, R.string.image_transition_title, true)
        val content = EditorContent(layer, editor, session, panel)
        panel.close.setOnClickListener { editor.settings.popUntil(panel) }
        panel.onPop = { session.close() }
        content.refresh()
        editor.settings.push(panel)
    }

    private class EditorContent(
        val layer: Layer,
        val editor: EditorView,
        val session: ImageLayerTransitions.EditSession,
        val panel: Panel,
    ) {
        private var selectedEffect = 0
        private var selectedDuration = 0.0

        fun refresh() {
            val body = panel.body
            body.removeAllViews()
            val plan = session.plan
            val sourceIndex = plan.images.indexOfFirst { it.id == layer.getLayerId() }
            if (sourceIndex < 0) {
                body.addView(text(R.string.image_transition_invalid))
                return
            }
            val source = plan.images[sourceIndex]
            val target = plan.images.getOrNull(sourceIndex + 1)
            if (target == null) {
                body.addView(text(R.string.image_transition_no_next_layer))
                body.addView(button(R.string.image_transition_add_next) { addNextImage() })
                return
            }
            val current = source.transition?.takeIf { it.targetId == target.id }
            selectedEffect = current?.effect ?: 0
            val frame = plan.frameDuration
            // The transition fits inside both images; at least one frame long.
            val longest = max(frame, min(source.times.end - source.times.start, target.times.end - target.times.start))
            selectedDuration = (current?.duration ?: min(longest, max(500.0, frame))).coerceIn(frame, longest)

            body.addView(text(R.string.image_transition_effect))
            val effects = RadioGroup(panel.context).apply { orientation = RadioGroup.HORIZONTAL }
            for (effect in builtinEffects) {
                val option = RadioButton(panel.context).apply {
                    id = View.generateViewId()
                    setText(ImageLayerTransitions.effectLabelRes(effect))
                    setTextColor(Color.WHITE)
                    isChecked = effect == selectedEffect
                    setOnClickListener { selectedEffect = effect }
                }
                effects.addView(option)
            }
            body.addView(effects)

            val durationLabel = text(R.string.image_transition_duration)
            body.addView(durationLabel)
            val frames = max(1, (longest / frame).toInt())
            val seek = SeekBar(panel.context).apply {
                max = frames - 1
                progress = ((selectedDuration / frame).roundToInt() - 1).coerceIn(0, frames - 1)
            }
            fun showDuration() {
                durationLabel.text = String.format(
                    Locale.getDefault(), "%s %.2f s",
                    panel.context.getString(R.string.image_transition_duration), selectedDuration / 1000.0
                )
            }
            showDuration()
            seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    selectedDuration = (progress + 1) * frame
                    showDuration()
                }

                override fun onStartTrackingTouch(bar: SeekBar) {}

                override fun onStopTrackingTouch(bar: SeekBar) {}
            })
            body.addView(seek)

            val actions = LinearLayout(panel.context).apply { orientation = LinearLayout.HORIZONTAL }
            actions.addView(button(R.string.image_transition_apply) {
                // A catalogue transition keeps its catalogue only while its own effect stays
                // chosen; a built-in effect is written as a plain one.
                val catalog = current?.catalog?.takeIf { selectedEffect == current.effect }
                apply { TransitionPlanner.planTransition(it, source.id, target.id, selectedEffect, selectedDuration, catalog) }
            })
            if (current != null) {
                actions.addView(button(R.string.image_transition_delete) {
                    apply { TransitionPlanner.removeTransition(it, source.id) }
                })
            }
            body.addView(actions)
        }

        private fun apply(plan: (TransitionPlanner.Snapshot) -> TransitionPlanner.PlanResult) {
            try {
                session.commit(plan(session.plan))
                editor.refreshPreview()
            } catch (e: IllegalArgumentException) {
                AppLogger.error(TAG, e)
                ToastUtils.showShortToast(editor.activity, R.string.image_transition_invalid)
            } catch (e: IllegalStateException) {
                AppLogger.error(TAG, e)
                ToastUtils.showShortToast(editor.activity, R.string.image_transition_stale)
                editor.settings.popUntil(panel)
                return
            }
            refresh()
        }

        private fun addNextImage() {
            ImageTransitionMediaPicker(
                layer,
                editor,
                live = session,
                closeLiveOnCancel = false,
                onStale = { editor.settings.popUntil(panel) },
            ) { refresh() }.showPanel()
        }

        private fun text(res: Int): TextView = TextView(panel.context).apply {
            setText(res)
            setTextColor(Color.WHITE)
            textSize = 14f
            setPadding(0, panel.dp(8), 0, panel.dp(4))
        }

        private fun button(res: Int, action: () -> Unit): TextView = TextView(panel.context).apply {
            setText(res)
            setTextColor(Color.WHITE)
            textSize = 14f
            gravity = Gravity.CENTER
            minHeight = panel.dp(44)
            setPadding(panel.dp(16), 0, panel.dp(16), 0)
            setOnClickListener { action() }
        }
    }
}
