/*
 * Hides every other expanded entry of items whenever visibilityListener reports one item becoming
 * visible; reports of an item being hidden change nothing.
 */
package app.editor.valueop

import callback.ResultCallback

class ExclusiveVisibilityGroup {

    val visibilityListener:ResultCallback<ToggleableView, Boolean>
    val items = ArrayList<ToggleableView>()

    init {
        visibilityListener = ResultCallback { u, visible -> onItemVisibilityChanged(u, visible) }
    }

    // when one item becomes visible, every other shown item is hidden
    private fun onItemVisibilityChanged(u: ToggleableView, visible: Boolean) {
        if(visible) {
            for (l in items) {
                if (l != u && l.isExpanded()) {
                    l.setShown(false)
                }
            }
        }
    }

    /**
     * Detaches this group's listener from each item before emptying the list.
     */
    fun release() {
        items.forEach {
            it.setOnHideViewVisibleListener(null)
        }
        items.clear()
    }
}
