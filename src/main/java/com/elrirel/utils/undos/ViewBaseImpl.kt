/*
 * A FrameLayout base for ViewStack screens that gives default screen behaviour and acts as a
 * PopCallbackHost. Callbacks added through addOnpopCallback are kept without duplicates, and each
 * one is invoked once from onDestroy, after which the list is emptied.
 */
package com.elrirel.utils.undos

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.async.HideListener
import ui.viewstack.ViewStack

abstract class ViewBaseImpl constructor(
    context: Context?,
    attrs: android.util.AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle), ViewStack.Screen, PopCallbackHost {

    /**
     * Filled by addOnpopCallback and drained by onDestroy; undo bindings whose UI object is this
     * view add their callbacks here.
     */
    val onpopList = ArrayList<HideListener>()

    override fun getIdentifier(): Any? = null

    override fun onResume() {}

    override fun onPause() {}

    override fun onDestroy() {
        // notify every registered pop callback once, then forget them
        for (callback in onpopList) {
            callback.onHide()
        }
        onpopList.clear()
    }

    override fun getViewLayoutHeight(): Int = ViewGroup.LayoutParams.MATCH_PARENT

    override fun getView(): View = this

    override fun setActive(initAdd: Boolean) {}

    override fun addOnpopCallback(callback: HideListener) {
        // contains compares with equals, so a listener added twice is kept once and fires once.
        if (!onpopList.contains(callback)) {
            onpopList.add(callback)
        }
    }

    override fun isReadyToPop(): Boolean = true
}
