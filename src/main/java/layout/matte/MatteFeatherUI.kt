/*
 * Builds a panel from an inflated layout with two seek bars and a radio button that edit feather
 * size, feather radius and the Gaussian flag, all held in this object's own mutable properties.
 * Each change updates the matching label and property, then reports all three current values
 * together through onFeatherApplied. The panel serves a ViewStack as a full-height screen whose
 * hide button pops the stack. reset puts the properties and widgets back to size 0, radius 4 and
 * Gaussian off.
 */
package layout.matte

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import app.ixbetix.FeatherListener
import com.elrirel.R
import layout.common.SeekBarWithAddAndMinus
import layout.maker.myseekbar.MySeekBar
import ui.viewstack.ViewStack

class MatteFeatherUI(
    context: Context,
    var featherSize: Int,
    var featherRadius: Int,
    var useGassian: Boolean,
    viewStack: ViewStack,
    val listener: FeatherListener
) : FrameLayout(context), ViewStack.Screen {

    val sizetext: TextView
    val sidebar: SeekBarWithAddAndMinus
    val radiustext: TextView
    val seekBar4: SeekBarWithAddAndMinus
    val blurMethod: RadioButton
    val mediaMethod: RadioButton

    init {
        val view = View.inflate(context, R.layout.matte_feather_insideui, this)
        val hideBt = view.findViewById<ImageView>(R.id.hide_bt)
        hideBt.setOnClickListener { viewStack.pop() }

        sizetext = view.findViewById(R.id.sizetext)
        sidebar = view.findViewById(R.id.seekBar3)
        sidebar.setHasCenter(false)
        // The start value is set before the listener is attached, so this initial value is never
        // reported to the listener.
        sidebar.setValue(featherSize.toFloat())
        sizetext.text = featherSize.toString()
        sidebar.setOnSeekBarChangeListener(object : MySeekBar.MySeekBarListener {
            override fun onStartTracking() {
            }

            override fun onStopTracking(progress: Float) {
            }

            override fun onProgressChanged(progress: Float) {
                // Progress is truncated toward zero, so 7.9 becomes size 7 in both the label and
                // the reported value.
                val size = progress.toInt()
                sizetext.text = size.toString()
                featherSize = size
                // Every drag step reports, and the current radius and Gaussian flag are sent along
                // with the new size.
                listener.onFeatherApplied(featherSize, featherRadius, useGassian)
            }
        })

        radiustext = view.findViewById(R.id.radius)
        radiustext.text = featherRadius.toString()
        seekBar4 = view.findViewById(R.id.seekBar4)
        // As with the size bar, the value is set before a listener exists, so nothing is reported
        // here.
        seekBar4.setValue(featherRadius.toFloat())
        seekBar4.setOnSeekBarChangeListener(object : MySeekBar.MySeekBarListener {
            override fun onStartTracking() {

            }

            override fun onStopTracking(progress: Float) {

            }

            override fun onProgressChanged(progress: Float) {
                featherRadius = progress.toInt()
                radiustext.text = featherRadius.toString()
                listener.onFeatherApplied(featherSize, featherRadius, useGassian)
            }

        })

        blurMethod = view.findViewById(R.id.gaussian_blur)
        // The checked state is set before the listener is attached, so setup does not trigger
        // onFeatherApplied.
        blurMethod.isChecked = useGassian
        blurMethod.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                useGassian = true
            } else {
                useGassian = false
            }
            listener.onFeatherApplied(featherSize, featherRadius, useGassian)
        }
        // mediaMethod gets no listener of its own, so useGassian changes only through blurMethod's
        // checked-change callback.
        mediaMethod = view.findViewById(R.id.media_blur)
        mediaMethod.isChecked = !useGassian
    }

    override fun getIdentifier(): Any? = null

    override fun getView(): View = this

    override fun getViewLayoutHeight(): Int = ViewGroup.LayoutParams.MATCH_PARENT

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun setActive(initAdd: Boolean) {
    }

    override fun onDestroy() {
    }

    /**
     * The screen never blocks popping, so the hide button always closes it.
     */
    override fun isReadyToPop(): Boolean = true

    fun reset() {
        featherSize = 0
        featherRadius = 4
        useGassian = false
        sizetext.text = featherSize.toString()
        sidebar.setValue(featherSize.toFloat())
        radiustext.text = featherRadius.toString()
        seekBar4.setValue(featherRadius.toFloat())
        // Changing blurMethod's checked state here fires its listener when the state actually
        // changes, which reports the reset values.
        blurMethod.isChecked = useGassian
        mediaMethod.isChecked = !useGassian
    }
}
