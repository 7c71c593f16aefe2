/*
 * Holds the settings of a selector that maps displayed strings to values of type T. Every field
 * except callOnExit has a private setter, so only code inside the class can assign them.
 */
package layout.common.valueselector

import callbacks.EditorView
import app.grid.TextSelectionAdapter
import app.ui.binding.EmptyBinding
import com.elrirel.utils.undos.ViewBaseImpl
import app.callback.ActionCallback

class StringValueSelectorView<T> protected constructor() : ViewBaseImpl(null, null, 0) {
    /**
     * Reading any lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var workspace: EditorView
        private set
    var titleId = 0
        private set
    var singleSelect = false
        private set
    lateinit var items: Map<String, T>
        private set

    var doubleClickToCancel = false
        private set
    lateinit var onSelect: ActionCallback<List<T>>
        private set

    lateinit var selectableTextViewList: TextSelectionAdapter
        private set

    var callOnExit: Runnable? = null

    val ff: EmptyBinding?
        get() = null
}
