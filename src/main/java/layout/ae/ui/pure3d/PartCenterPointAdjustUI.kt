package layout.ae.ui.pure3d

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import app.util2.AppUtils
import callbacks.EditorView
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.model.layer.ModelPart
import com.elrirel.R
import com.elrirel.utils.undos.ViewBaseImpl
import layout.common.SeekBarWithAddAndMinus
import layout.maker.myseekbar.MySeekBar

/**
 * Moves the centre point the part's texture is mapped from, one slider per axis. Each slider spans
 * the part's bounds on its axis (widened to hold the current value); one drag is one undo step.
 */
class PartCenterPointAdjustUI(context: Context, val part: ModelPart, val workspace: EditorView) :
    ViewBaseImpl(context) {

    init {
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val bounds = partBounds()
        addAxis(column, R.string.x_axis, part.f0(), bounds, 0)
        addAxis(column, R.string.y_axis, part.g0(), bounds, 1)
        addAxis(column, R.string.z_axis, part.centerZProp, bounds, 2)
        column.addView(label().apply {
            setText(R.string.ok)
            setOnClickListener { workspace.settings.pop() }
        })
        addView(column)
    }

    private fun label() = TextView(context).apply {
        val padding = (8 * AppUtils.getDensity()).toInt()
        setPadding(padding, padding, padding, padding)
    }

    /**
     * Smallest and largest corner of all the part's meshes (x, y, z, then x, y, z), or null when
     * the part has no mesh box.
     */
    private fun partBounds(): FloatArray? {
        var result: FloatArray? = null
        for (mesh in part.getMeshs()) {
            val box = mesh.getBoxArray()?.takeIf { it.size == 6 } ?: continue
            val r = result
            if (r == null) {
                result = box.copyOf()
            } else {
                for (i in 0..2) {
                    r[i] = minOf(r[i], box[i], box[i + 3])
                    r[i + 3] = maxOf(r[i + 3], box[i], box[i + 3])
                }
            }
        }
        return result
    }

    private fun addAxis(column: LinearLayout, name: Int, value: ObservableProperty<Float>, bounds: FloatArray?, axis: Int) {
        val title = context.getString(name)
        val current = value.w() ?: 0f
        // Without a mesh box the slider spans one unit on each side of the current value.
        var min = bounds?.get(axis) ?: (current - 1f)
        var max = bounds?.get(axis + 3) ?: (current + 1f)
        min = minOf(min, current)
        max = maxOf(max, current)
        if (max <= min) {
            max = min + 1f
        }
        val text = label()
        val seekbar = SeekBarWithAddAndMinus(context)
        text.text = format(title, current)
        seekbar.setMinAndMaxValue(min, max, (max - min) / 200f)
        seekbar.value = current
        seekbar.setOnSeekBarChangeListener(AxisListener(value, text, title))
        // Undo and keyframes change the value elsewhere; the slider and label follow.
        val handle = value.a { _, newValue ->
            if (newValue != null) {
                text.text = format(title, newValue)
                seekbar.value = newValue
            }
        }
        addOnpopCallback { value.b(handle) }
        column.addView(text)
        column.addView(seekbar)
    }

    private fun format(title: String, value: Float) = String.format("%s %.2f", title, value)

    private inner class AxisListener(
        private val value: ObservableProperty<Float>,
        private val text: TextView,
        private val title: String
    ) : MySeekBar.MySeekBarListener {
        private var before = 0f

        override fun onStartTracking() {
            // Observers are told only once the drag ends, as one change.
            value.v(false)
            before = value.w() ?: 0f
        }

        override fun onProgressChanged(progress: Float) {
            value.A(progress)
            text.text = format(title, progress)
        }

        override fun onStopTracking(progress: Float) {
            value.A(progress)
            value.v(true)
            workspace.redoManager.add(PartTexturePosUI.SliderChangeAction(before, progress, value))
        }
    }
}
