/*
 * A full-height view stack screen whose fields are lateinit: workspace, a DrateTecController, a
 * selection adapter, a list of Int pairs, toggle items and a value callback. Its only shown
 * behavior is in onDestroy, which passes onValueChanged to drateTec.tonemapValue. The other Screen
 * callbacks are empty, isReadyToPop returns true and getIdentifier returns null.
 */
package layout.ae.ui.scene3d

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.select.SingleSelectAdapter
import app.select.ToggleItem
import ui.viewstack.ViewStack
import callbacks.EditorView
import dratetec.DrateTecController
import callback.ResultCallback

class ToneMapUI : FrameLayout, ViewStack.Screen {
    lateinit var workspace: EditorView
    lateinit var drateTec: DrateTecController


    lateinit  var selectableTextViewList: SingleSelectAdapter
    lateinit var tonemaps: MutableList<Pair<Int,Int>>
    lateinit var uiitems: ArrayList<ToggleItem>

    lateinit  var onValueChanged: ResultCallback<Int, Int>

    protected constructor() : super(null) {
         }



    override fun onPause() {

    }

    override fun setActive(initAdd: Boolean) {

    }

    override fun onDestroy() {
        // Both drateTec and onValueChanged must have been assigned before this runs; reading a
        // lateinit property that was never set throws UninitializedPropertyAccessException.
        drateTec.tonemapValue.setValueChangedListener(onValueChanged)
    }

    override fun getIdentifier(): Any? {
        return null
    }

    override fun getView(): View {
        return this;
    }

    override fun getViewLayoutHeight(): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun isReadyToPop(): Boolean {
        return true
    }

    override fun onResume() {

    }

}
