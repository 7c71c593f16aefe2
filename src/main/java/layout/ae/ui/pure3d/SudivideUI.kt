/*
 * Builds a panel that shows the integer property model.i0() as a label and a 0 to 10 seekbar, plus
 * a button that sets it to zero and a hide button that pops the settings stack. Each drag writes
 * the property on every progress step but adds only one ValueChangeAction, so undo goes back to
 * the value from before the drag. The lambda passed to the property's a keeps the label and
 * seekbar in step with writes made from elsewhere, including undo.
 */
package layout.ae.ui.pure3d

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView

import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.model.layer.Pure3DMeshModel
import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.ViewBaseImpl

import app.ui.binding.PartSubdivideBinding

import callbacks.EditorView

import layout.common.SeekBarWithAddAndMinus
import layout.maker.myseekbar.MySeekBar

class SudivideUI(context: Context, val model: Pure3DMeshModel,
                 val workspace: EditorView) : ViewBaseImpl(context) {
    /**
     * Inflated with attachToParent true, so the bound views become children of this panel.
     */
    val ff = PartSubdivideBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        setupOne(ff.textView204, ff.seekBarWithAddAndMinus1, model.i0())

        ff.hideBt4.setOnClickListener {
            workspace.settings.pop()
        }

        // Reset the subdivision value to zero and record it as an undoable action
        ff.textView192.setOnClickListener {
            val originValue = model.i0().w()!!
            // A value that is already 0 adds nothing, so no empty undo entry is recorded.
            if (originValue == 0) return@setOnClickListener
            model.i0().A(0)
            // The action is built after the write, from the saved value, so 7 reset to 0 gives an
            // action whose undo writes 7 back.
            workspace.undoManage.add(ValueChangeAction(originValue, 0, model
                .i0()))
        }
    }


    override fun setActive(initAdd: Boolean) {
    }

    fun setupOne(tv: TextView, seekbar: SeekBarWithAddAndMinus, objdep: ObservableProperty<Int>) {
        val ii = objdep.w()!!
        // The lambda ignores oldVal and copies newVal into both views; the returned token is kept
        // for the matching b call.
        val token = objdep.a { oldVal: Int?, newVal: Int? ->
            tv.text = String.format("%d", newVal)
            seekbar.value = (newVal!!).toFloat()
        }
        // The same token is handed to b when this panel is popped.
        addOnpopCallback { objdep.b(token) }
        tv.text = String.format("%d", ii)
        seekbar.apply {
            // Range and limits are both 0 to 10 with a step of 1, so with toInt the property only
            // takes whole values 0 through 10.
            setMinAndMaxValue(0f, 10f, 1f)
            setLimitMinAndMax(0f, 10f)
            value = ii.toFloat()
        }
        // The listener gets this panel so it can reach workspace.undoManage when a drag ends.
        seekbar.setOnSeekBarChangeListener(SeekBarListener(objdep, tv, this))
    }

    private class SeekBarListener(private val objdep: ObservableProperty<Int>,
                                  private val tv: TextView,
                                  private val menu: SudivideUI) : MySeekBar.MySeekBarListener {
        /**
         * Holds the value read at the start of the current drag; the initial 0 is replaced before
         * any drag is compared.
         */
        private var startValue: Int = 0
        override fun onStopTracking(progress: Float) {
            // A drag from 4 back to 4 records nothing, while 4 to 7 records ValueChangeAction(4,
            // 7).
            if (startValue != progress.toInt()) {
                menu.workspace.undoManage.add(ValueChangeAction(startValue, progress
                    .toInt(), objdep))
            }
            // Pairs with v(false) in onStartTracking, so every drag's writes fall between the two
            // calls.
            objdep.v(true)
        }

        override fun onStartTracking() {
            objdep.v(false)
            // Read after v(false) and before any onProgressChanged write, so it holds the value
            // from before the drag.
            startValue = objdep.w()!!
        }

        override fun onProgressChanged(progress: Float) {
            // Progress is truncated rather than rounded: 6.9 is written as 6.
            objdep.A(progress.toInt())
            tv.text = progress.toInt().toString()
        }
    }

    /**
     * Holds both values and the target, so perform writes newValue and undo writes oldValue
     * without reading the current state.
     */
    class ValueChangeAction(old: Int, cur: Int, objdep: ObservableProperty<Int>) :
        UserAction() {
        val oldValue: Int = old
        val newValue: Int = cur
        val target: ObservableProperty<Int> = objdep

        override fun perform() {
            target.A(newValue)
        }

        override fun undo() {
            target.A(oldValue)
        }
    }
}
