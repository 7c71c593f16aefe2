/*
 * A stack screen holding three text views, a mesh, the editor and an object observer. Its
 * lifecycle hooks are empty except onDestroy, which removes the observer from NotificationCenter.
 * It asks for its parent's full height, gives null as its identifier and never blocks a pop.
 */
package layout.ae.ui.texteditlayout

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import callbacks.EditorView
import app.data.MeshItem
import analytics.NotificationCenter
import ui.viewstack.ViewStack

/**
 * 切换网格渲染的正面、背面或双面
 */
class MeshItemRenderFaceUI protected constructor() : FrameLayout(null),
    ViewStack.Screen {
    lateinit var frontv: TextView
    lateinit var backtv: TextView
    lateinit var doubletv: TextView
    lateinit var mesh: MeshItem
    lateinit var workspace: EditorView
    lateinit var onObjectChange: NotificationCenter.ObjectObserver
    override fun setActive(initAdd: Boolean) {}
    override fun onPause() {}
    override fun onResume() {}
    override fun getIdentifier(): Any? {
        return null
    }

    override fun onDestroy() {
        // onObjectChange is lateinit, so it must be assigned before destroy; otherwise reading it
        // here throws.
        NotificationCenter.removeObjectObserver(onObjectChange)
    }

    override fun getView(): View {
        return this
    }

    override fun getViewLayoutHeight(): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun isReadyToPop(): Boolean {
        return true
    }
}
