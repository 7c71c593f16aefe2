/*
 * Declares a full-height ViewStack screen for positioning a mesh texture that holds no views of
 * its own and does nothing in its lifecycle callbacks. It carries a mesh item, model layer and
 * editor view that callers assign before use.
 */
package layout.ae.ui.modeltexture

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import ui.viewstack.ViewStack

import app.data.MeshItem
import app.data.Model3DLayer
import app.ui.binding.EmptyBinding

import callbacks.EditorView

class TexturePositionUI protected constructor() : FrameLayout(null), ViewStack.Screen {
    val ff: EmptyBinding?
        get() = null

    /**
     * All three are lateinit, so reading one before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var meshItem: MeshItem
    lateinit var animatable3DModel : Model3DLayer
    lateinit var workspace : EditorView

    override fun getIdentifier(): Any? {
        return ff
    }

    override fun getView(): View {
        return this
    }

    override fun setActive(initAdd: Boolean) {

    }

    override fun getViewLayoutHeight(): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun onResume() {

    }

    override fun onPause() {

    }

    override fun onDestroy() {

    }

    override fun isReadyToPop(): Boolean {
        return true
    }

}
