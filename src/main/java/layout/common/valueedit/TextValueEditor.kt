/*
 * Uses a plain text view as the value area of a CustomViewValueEditor: init inflates the binding
 * once and adds it as the value view, and setValueText writes into its nameText.
 */
package layout.common.valueedit

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import app.ui.binding.TextViewBinding

open class TextValueEditor @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CustomViewValueEditor(context, attrs, defStyleAttr) {
    val textFF: TextViewBinding

    init {
        textFF = TextViewBinding.inflate(LayoutInflater.from(context))
        addValueView(textFF.getRoot())
    }

    fun setValueText(text:String){
        textFF.nameText.setText(text)
    }
}
