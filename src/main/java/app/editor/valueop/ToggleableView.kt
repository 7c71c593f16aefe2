/*
 * View that ExclusiveVisibilityGroup can query, hide and hook its listener onto.
 */
package app.editor.valueop

import callback.ResultCallback

interface ToggleableView {
    fun setOnHideViewVisibleListener(callback: ResultCallback<ToggleableView, Boolean>?)
    fun setShown(shown: Boolean)
    fun isExpanded(): Boolean
}
