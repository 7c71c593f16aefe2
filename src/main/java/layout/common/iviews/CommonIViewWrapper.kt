/*
 * Inflates the given layout into a frame that serves as a view-stack screen. It wires the view
 * with hideId to pop the stack and calls callOnQuit's onHide when the screen is destroyed. The
 * secondary constructor runs the primary one, including inflation and click binding, before it
 * stores callOnQuit. A hideId of 0 leaves no close button bound.
 */
package layout.common.iviews

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import app.async.HideListener

import com.elrirel.R

import ui.viewstack.ViewStack

/**
 * Hosts a layout as a screen of [viewStack]; the view with [hideId] pops the stack.
 */
class CommonIViewWrapper(
    context: Context,
    layoutId: Int,
    val viewStack: ViewStack,
    val hideId: Int
) : FrameLayout(context),
    ViewStack.Screen {

    constructor(
        context: Context,
        layoutId: Int,
        viewStack: ViewStack,
        callOnQuit: HideListener,
        hideId: Int = R.id.hide_bt
    ): this(context, layoutId, viewStack, hideId) {
        this.callOnQuit = callOnQuit
    }

    val contentView: View
    var callOnQuit: HideListener? = null

    init {
        contentView = inflate(context, layoutId, this)
        bindClickListeners(contentView)
    }

    fun bindClickListeners(view: View) {
        if (hideId == 0) return
        // The id is looked up inside this frame, so the inflated layout must contain it as an
        // ImageView or this call fails.
        findViewById<ImageView>(hideId).setOnClickListener { onHideClicked() }
    }

    override fun getView(): View = this

    override fun getIdentifier(): Any? = null

    override fun isReadyToPop(): Boolean = true

    override fun onDestroy() {
        callOnQuit?.onHide()
    }

    override fun setActive(initAdd: Boolean) {

    }

    override fun getViewLayoutHeight(): Int = LayoutParams.MATCH_PARENT

    override fun onPause() {}

    override fun onResume() {}

    private fun onHideClicked() {
        viewStack.pop()
    }
}
