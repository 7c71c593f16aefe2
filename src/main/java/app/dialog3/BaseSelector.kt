/*
 * Holds the selected type strings, copied from the caller's list at construction, which subclasses
 * bind to their views.
 */
package app.dialog3

import app.ui.binding.FragmentAeSearchBinding

open class BaseSelector(curSelected: MutableList<String>, val singleSelect: Boolean,
                        val binding: FragmentAeSearchBinding) {
    val selected = ArrayList<String>()

    init {
        selected.addAll(curSelected)
    }

    open fun bind() {
        throw NullPointerException()
    }
}
