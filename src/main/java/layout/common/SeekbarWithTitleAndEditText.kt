/*
 * Combines a title, a seek bar and an editable number field that stay in step through
 * currentValue. XML attributes give the starting value, title, range, step and unit. Seek bar
 * callbacks update currentValue, pass through to valueChangeListener and rewrite the text. Typed
 * text is applied when the field loses focus or the keyboard hides: it is parsed with textToValue,
 * pushed to the seek bar and reported to the listener as a start, progress, stop sequence.
 */
package layout.common

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import app.ui.binding.SeekbarWithTitleEdittextBinding as SeekbarWithTitleAndEditTextBinding
import com.elrirel.R
import app.async.Predicate
import layout.maker.myseekbar.MySeekBar.MySeekBarListener
import app.util2.AppUtils

class SeekbarWithTitleAndEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr)  {
    private val mBinding: SeekbarWithTitleAndEditTextBinding = SeekbarWithTitleAndEditTextBinding.inflate(LayoutInflater.from(context), this, true)

    val ff:SeekbarWithTitleAndEditTextBinding
        get() = mBinding
    var valueChangeListener:MySeekBarListener?=null
    /**
     * The seek bar is only touched when the flag really changes.
     */
    var hasCenter = false
        set(value) {
            if (field!=value){
                field = value
                mBinding.seekBar.setHasCenter(value)
            }
        }
    /**
     * Written by seek bar callbacks, setValue and applyTextInput; assigning it directly updates
     * neither the seek bar nor the text.
     */
    var currentValue:Float = 0f

    var unitText:String = ""
        set(value) {
            if (field!=value) {
                field = value
                mBinding.textView221.text = value
            }
        }

    init {
        initFromAttributes(context,attrs)
    }
    /**
     * Empty text is read as "0", so clearing the field and leaving it gives 0.
     */
    class TextToFloat : Predicate<Float, TextView> {
        override fun Func1(textview: TextView): Float {
            var textValue = textview.text.toString()
            if (TextUtils.isEmpty( textValue)) textValue="0"
            return AppUtils.parseFloatOrDefault(textValue,0f)
        }
    }
    /**
     * applyTextInput compares the field with valueToText(currentValue) to detect an edit, so these
     * two converters together decide what counts as a change.
     */
    var textToValue: Predicate<Float, TextView> = TextToFloat()
    var valueToText: Predicate<String, Float> = Predicate<String, Float> { curvalue -> formatValue(curvalue) }

    /**
     * With null attrs the styled values are skipped but the seek bar and text listeners are still
     * installed. Defaults are a 0 to 100 range with step 0.1; the first text is cur.toString(),
     * e.g. "5.0", not the formatted form.
     */
    fun initFromAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val a = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.SeekbarWithTitleAndEditText,
                0, 0
            )
            try {
                val cur = a.getFloat(R.styleable.SeekbarWithTitleAndEditText_curvalue, 0f)
                val title = a.getString(R.styleable.SeekbarWithTitleAndEditText_valuetitle)
                if (title!=null &&title.isNotEmpty()){
                    mBinding.textView216.text = title
                }
                mBinding.propertiesEdittext2.setText(cur.toString())
                currentValue = cur
                val minvalue = a.getFloat(R.styleable.SeekbarWithTitleAndEditText_minvalue, 0f)
                val maxvalue = a.getFloat(R.styleable.SeekbarWithTitleAndEditText_maxvalue, 100f)
                val stepErValue =
                    a.getFloat(R.styleable.SeekbarWithTitleAndEditText_steppervalue, 0.1f)
                mBinding.seekBar.setMinAndMaxValue(minvalue, maxvalue, stepErValue)
                unitText = a.getString(R.styleable.SeekbarWithTitleAndEditText_seekbar_unit)?:""

            } finally {
                // Recycled in finally so the TypedArray is released even if reading an attribute
                // throws.
                a.recycle()
            }
        }
        mBinding.seekBar.setOnSeekBarChangeListener(object : MySeekBarListener {
            override fun onStartTracking() {
                valueChangeListener?.onStartTracking()
            }
            override fun onStopTracking(percent: Float) {
                currentValue = percent
                valueChangeListener?.onStopTracking(percent)
            }

            // Only progress changes rewrite the text; the stop callback relies on the last
            // progress update.
            override fun onProgressChanged(percent: Float) {
                currentValue = percent
                valueChangeListener?.onProgressChanged(percent)
                syncTextOnRelease(this@SeekbarWithTitleAndEditText)
            }
        })
        setupEditText()
    }
    fun setupEditText(){
        val text = this
        val binding = mBinding.propertiesEdittext2

        // 监听回车/完成键
        binding.setOnEditorActionListener { view, actionId, event ->
            hideKeyboardOnAction(text, view, actionId, event)
        }
        binding.imeOptions = EditorInfo.IME_ACTION_DONE

        // 监听返回键
        binding.setBackListener { view ->
            clearFocusOnBack(text, view)
        }

        // 监听焦点变化
        binding.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            onEditFocusChanged(binding, text, view, hasFocus)
        }

        // 监听键盘收起
        binding.setOnKeyboardHideListener {
            onKeyboardHidden(text)
        }
    }

    fun updateValueText() {
        val text = valueToText.Func1(currentValue)
        mBinding.propertiesEdittext2.setText(text)
    }

    /**
     * Example: currentValue 2.0 and text "2.0" returns at once; text "2.04" sets currentValue to
     * 2.04 and the seek bar to 2.04, then shows "2.0".
     */
    fun applyTextInput(needhidekeyborad: Boolean) {
        if (needhidekeyborad) {
            val imp = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (imp.isActive) imp.hideSoftInputFromWindow(windowToken, 0)
        }

            if (mBinding.propertiesEdittext2.text.toString() == valueToText.Func1(currentValue)) return
            val value = textToValue.Func1(mBinding.propertiesEdittext2)
            // A different spelling of the same number, such as "2.00", is left as typed.
            if (value == currentValue) return
            currentValue = value
            mBinding.seekBar.value = value
            mBinding.propertiesEdittext2.setText(valueToText.Func1(currentValue))
            // The listener sees the same three calls a drag would produce.
            valueChangeListener?.onStartTracking()
            valueChangeListener?.onProgressChanged(currentValue)
            valueChangeListener?.onStopTracking(currentValue)
    }

    /**
     * Lets the first setValue go through even when it equals the default 0f, so the seek bar and
     * text are initialised.
     */
    var firstSet = true
    /**
     * Does not notify valueChangeListener.
     */
    fun setValue(value: Float) {
        if (!firstSet && currentValue == value) return
        currentValue = value
        firstSet = false
        mBinding.seekBar.value = value
        updateValueText()
    }

    /**
     * Only the seek bar is changed; currentValue and the text stay as they are.
     */
    fun setMinAndMaxValue(min: Float, max: Float, changeValuePerPress: Float) {
        mBinding.seekBar.setMinAndMaxValue(min,max,changeValuePerPress)
    }

    companion object {
        @JvmStatic
        private fun formatValue(curvalue: Float): String {
            // One decimal, rounded, e.g. 2.46 becomes "2.5".
            return String.format("%.1f", curvalue)
        }

        @JvmStatic
        private fun syncTextOnRelease(text: SeekbarWithTitleAndEditText) {
            text.updateValueText()
        }

        @JvmStatic
        private fun hideKeyboardOnAction(
            text: SeekbarWithTitleAndEditText,
            view: TextView,
            i: Int,
            keyEvent: KeyEvent?
        ): Boolean {
            // Clearing focus fires onEditFocusChanged, which applies the typed value; returning
            // true consumes the action.
            text.focusedChild?.clearFocus()
            val imm =
                text.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(text.windowToken, 0)
            return true
        }

        @JvmStatic
        private fun clearFocusOnBack(text: SeekbarWithTitleAndEditText, view: TextView) {
            // Losing focus here also leads to applyTextInput through the focus listener.
            text.focusedChild?.clearFocus()
        }

        @JvmStatic
        private fun onEditFocusChanged(
            binding: BackEditText,
            text: SeekbarWithTitleAndEditText,
            view: View,
            hasFocus: Boolean
        ) {
            binding.setNumKeyboard(hasFocus)
            if (hasFocus) {
                // Selecting all lets new typing replace the old number.
                binding.selectAll()
            } else {
                text.applyTextInput(true)
            }
        }

        @JvmStatic
        private fun onKeyboardHidden(text: SeekbarWithTitleAndEditText) {
            // The keyboard is already gone, so the value is applied without hiding it again.
            text.applyTextInput(false)
        }
    }
}
