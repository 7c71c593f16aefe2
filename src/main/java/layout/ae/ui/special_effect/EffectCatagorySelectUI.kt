/*
 * Holds what an effect category picker needs: an editor, a layer, two boolean flags and a
 * selection callback. setActive does nothing.
 */
package layout.ae.ui.special_effect

import callbacks.EditorView
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.utils.undos.ViewBaseImpl
import app.callback.ActionCallback

class EffectCatagorySelectUI protected constructor() : ViewBaseImpl(null, null, 0) {
    lateinit var workspace: EditorView
    var showTimeEffect = false
    var showCommon = false
    lateinit var layer: Layer
    lateinit var onSelect: ActionCallback<Any>
    override fun setActive(initAdd: Boolean) {}
}
