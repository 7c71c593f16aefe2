/*
 * A titled row that edits one float through a swipe picker and minus/plus buttons. Picker drags,
 * taps and held buttons all go through setValue, which clamps the value, stores it in lastValue
 * and shows it in the picker, and each then reports the value to onChangeListener. Held buttons
 * repeat through a Timer whose ticks pass through handler. The buttons and the picker's states
 * both wrap an edit in onDragStart and onDragEnd.
 */
package layout.common.valueedit

import android.content.Context
import android.content.res.TypedArray
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import app.ui.binding.SingleEditItemBinding
import app.util2.AppUtils
import com.elrirel.R
import java.util.Timer
import java.util.TimerTask
import layout.ae.ui.animationassistlayout.ValueChangeListener
import one.xcorp.widget.swipepicker.SwipePicker

/**
 * 一个标题、编辑框、以及单位组成的可编辑项目
 */
open class SingleValueItemUI @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Carries timer ticks back to the thread whose Looper built it, where what 0 steps down and 1
     * steps up.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> {
                    decreaseValue()
                }

                1 -> {
                    increaseValue()
                }
            }
        }
    }

    var onChangeListener: ValueChangeListener? = null
    var step = 0.01f
        set(value) {
            if (field == value)
                return
            field = value
            singleFF.picker.setStep(value)
        }
    var minValue = -Float.MAX_VALUE
        set(value) {
            if (field == value)
                return
            field = value
            singleFF.picker.setMinValue(value)
        }
    var maxValue = Float.MAX_VALUE
        set(value) {
            if (field == value)
                return
            field = value
            singleFF.picker.setMaxValue(value)
        }
    /**
     * Decimals shown in the hint: 3 turns 0.5 into "0.500".
     */
    var floatWidthOnFormat = 3
    var lastValue: Float? = null

    /**
     * The listener receives the clamped stored value, not newValue.
     */
    private fun onSliderValueChanged(oldValue: Float, newValue: Float) {
        if (oldValue != newValue) {
            setValue(newValue)
            onChangeListener?.onValueChanged(getValue()!!)
        }
    }

    fun setValue(value: Float) {
        // The value is clamped to the range before it is compared, kept and shown, so a value
        // beyond the range is never stored here.
        val clamped = AppUtils.clampFloat(value, minValue, maxValue)
        if (lastValue != clamped) {
            lastValue = clamped
            singleFF.picker.setValue(clamped, false)
            singleFF.picker.setHint(String.format("%." + floatWidthOnFormat + "f", clamped))
        }
    }

    /**
     * An editor that was never set reads as 0.
     */
    fun getValue(): Float = lastValue ?: 0f

    fun setName(name: String) {
        singleFF.title.text = name
    }

    fun setName(id: Int) {
        singleFF.title.setText(id)
    }

    fun setUnit(unit: String) {
        singleFF.unit.text = unit
    }

    val singleFF: SingleEditItemBinding
    private val touchListener: View.OnTouchListener

    init {
        singleFF = SingleEditItemBinding.inflate(LayoutInflater.from(context), this, true)
        attrs?.apply {
            val array: TypedArray =
                context.obtainStyledAttributes(attrs, R.styleable.SlideValueEditor)
            array.getString(R.styleable.SlideValueEditor_item_name)?.apply {
                setName(this)
            }
            array.recycle()
        }

        // Reduce, or any other view, steps down (0) and add steps up (1). firstPress fires
        // onDragStart once per press, and returning true keeps the gesture so that UP or CANCEL
        // arrive here.
        touchListener = View.OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val what = if (v == singleFF.reduce)
                    0
                else if (v == singleFF.add)
                    1
                else
                    0
                if (firstPress) {
                    onChangeListener?.onDragStart()
                }
                firstPress = false
                // One step is sent at once, then one after 500 ms and one every 50 ms, so a 1.5 s
                // hold gives 1 + 21 = 22 steps.
                handler.sendEmptyMessage(what)
                timer?.cancel()
                timer = Timer()
                // repeat the step while the button is held down
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        handler.sendEmptyMessage(what)
                    }
                }, 500, 50)
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                // Release or cancel stops the repeats and reports the stored value, or 0 if none,
                // as the end of the drag.
                firstPress = true
                timer?.cancel()
                timer = null
                onChangeListener?.onDragEnd(lastValue ?: 0f)
                firstPress = true
            }
            true
        }
        singleFF.add.setOnTouchListener(touchListener)
        singleFF.reduce.setOnTouchListener(touchListener)
        // The first true from any of the three callbacks starts a drag, and the next false from
        // any of them ends it with the current value.
        singleFF.picker.setOnStateChangeListener(object : SwipePicker.OnStateChangeListener {
            private var isActive = false
            override fun onPressed(view: SwipePicker, isPressed: Boolean) {
                updateState(isPressed)
            }

            override fun onActivated(view: SwipePicker, isActivated: Boolean) {
                updateState(isActivated)
            }

            override fun onSelected(view: SwipePicker, isSelected: Boolean) {
                updateState(isSelected)
            }

            private fun updateState(cur: Boolean) {
                if (cur) {
                    if (!isActive) {
                        isActive = true
                        onChangeListener?.onDragStart()
                    }
                } else {
                    if (isActive) {
                        isActive = false
                        onChangeListener?.onDragEnd(getValue())
                    }
                }
            }
        })
        singleFF.picker.setOnValueChangeListener { oldValue, newValue ->
            onSliderValueChanged(oldValue, newValue)
        }
        // The setters skip equal values, so the starting step, range and hint reach the picker
        // only here.
        singleFF.picker.setStep(step)
        singleFF.picker.setHint(String.format("%." + floatWidthOnFormat + "f", getValue()))
        singleFF.picker.setMaxValue(maxValue)
        singleFF.picker.setMinValue(minValue)
    }

    val runOnDetach = ArrayList<Runnable>()

    /**
     * 开始拖动时
     * */
    private var firstPress = true

    /**
     * Repeat timer of a held button; null while no button is down.
     */
    private var timer: Timer? = null

    /**
     * A missing value counts as 0, so with step 0.01 the first tap asks for -0.01. The listener is
     * told even if clamping keeps the value at minValue.
     */
    private fun decreaseValue() {
        if (lastValue == null) {
            lastValue = 0f
        }
        setValue(lastValue!! - step)
        onChangeListener?.onValueChanged(getValue())
    }

    private fun increaseValue() {
        if (lastValue == null) {
            lastValue = 0f
        }
        setValue(lastValue!! + step)
        onChangeListener?.onValueChanged(getValue())
    }
}
