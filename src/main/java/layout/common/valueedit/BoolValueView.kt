/*
 * Shows a named checkbox that is bound both ways to an ObservableProperty<Boolean>. Setting value
 * pushes the property's state into the checkbox and subscribes to later changes. User clicks flow
 * through onCheckListener to handleCheckedChange. setChecked detaches the listener while it
 * updates, so property-driven updates never come back as edits.
 */
package layout.common.valueedit

import app.callback.ActionCallback
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.FrameLayout
import app.async.Disposable
import app.ui.binding.BoolEditViewBinding
import com.airbnb.lottie.model.ObservableProperty
import com.elrirel.R
import com.elrirel.utils.undos.MyUndoManager
import app.ui.PropertyChangeAction

open class BoolValueView : FrameLayout {

    constructor(context: Context) : this(context, null) {
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val item = BoolEditViewBinding.inflate(LayoutInflater.from(context), this, true)
        boolViewFF = item
        if (attrs != null) {
            // The label is read from the SlideValueEditor styleable, so this view uses that
            // editor's attribute set.
            val ta = context.obtainStyledAttributes(attrs, R.styleable.SlideValueEditor)
            val name = ta.getString(R.styleable.SlideValueEditor_item_name)
            if (name != null) {
                setName(name)
            }
            ta.recycle()
        }
        boolViewFF.checkBox4.setOnCheckedChangeListener(onCheckListener)
    }

    final val boolViewFF: BoolEditViewBinding
    var onCheckCallback: ActionCallback<Boolean>? = null

    //click listener区域
    val onCheckListener = object: CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            handleCheckedChange(isChecked)
        }
    }

    // Writes the new state into the bound value and records an undo step when it changed
    fun handleCheckedChange(isChecked: Boolean) {
        onCheckCallback?.doAction(isChecked)
        value?.apply {
            val old = w()
            value?.A(isChecked)
            // The undo step is skipped when the old state already equals isChecked; for example,
            // old true and isChecked true add no entry.
            if(undoManage != null && old != isChecked) {
                undoManage!!.add(PropertyChangeAction(old, isChecked, value!!))
            }
        }
    }

    var undoManage : MyUndoManager? = null
    var depToken: Disposable? = null
    var value: ObservableProperty<Boolean>? = null
        set(value) {
            // Assigning the same property again does nothing, which keeps the existing
            // subscription instead of subscribing twice.
            if (value != field) {
                // The previous subscription is disposed before switching, so the old property
                // stops driving this checkbox.
                depToken?.dispose()
                depToken = null
                field = value
                value?.apply {
                    setChecked(w() ?: false)
                    depToken = value.a { _, new ->
                        setChecked(new ?: false)
                    }
                }
            }
        }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clearing value goes through the setter and disposes the subscription, so a detached view
        // no longer follows the property.
        value = null
        undoManage = null
    }

    //************************* open给外部VIEW的方法，setValue， setName 等  ****************************//
    fun setName(id: Int) {
        boolViewFF.name.setText(id)
    }

    fun setName(text: String) {
        boolViewFF.name.text = text
    }

    public fun setChecked(value: Boolean) {
        if (boolViewFF.checkBox4.isChecked != value) {
            // The listener is removed while the box changes, so a programmatic update does not run
            // handleCheckedChange or record an undo step.
            boolViewFF.checkBox4.setOnCheckedChangeListener(null)
            boolViewFF.checkBox4.setChecked(value)
            boolViewFF.checkBox4.setOnCheckedChangeListener(onCheckListener)
        }
    }

}
