/*
 * Base item holding a selected flag and an arbitrary tag, with open hooks for click, bind and
 * reset. The base reset clears the selection, and the other hooks do nothing.
 */
package app.grid

import android.view.View

open class SelectableItem(private val clickable: Boolean) {
    private var selected: Boolean = false
    private var tag: Any? = null

    fun getTag(): Any? = tag

    fun setTag(value: Any?) {
        tag = value
    }

    fun isSelected2(): Boolean = selected

    fun setSelected2(value: Boolean) {
        selected = value
    }

    open fun isSelectable(): Boolean {
        return true
    }

    open fun onItemClick(view: View, clicktime: Int) {}

    open fun onReset() {
        selected = false
    }

    open fun onBind(view: View) {}
}
