/*
 * Declares a panel whose width and height properties pass each get and set to a UiUndoBinding,
 * along with this instance and the property reference. All four lateinit fields must be assigned
 * before use.
 */
package layout.ae.ui.pure3d

import com.airbnb.lottie.model.layer.ModelPart
import com.elrirel.utils.undos.ViewBaseImpl
import com.elrirel.utils.undos.UiUndoBinding

import app.ui.binding.PlaceholderBinding

import callbacks.EditorView

class TextureSizeUI protected constructor() :ViewBaseImpl(null, null, 0) {
    lateinit var workspace: EditorView
    lateinit var part: ModelPart
    lateinit var widthHolder: UiUndoBinding<Int?>
    lateinit var heightHolder: UiUndoBinding<Int?>

    val ff: PlaceholderBinding?
        get() = null

    /**
     * Reading this before widthHolder is assigned throws UninitializedPropertyAccessException.
     */
    var widthObj: Int?
        get() = widthHolder.getValue(this, ::widthObj)
        set(value) {
            widthHolder.setValue(this, ::widthObj, value)
        }

    var heightObj: Int?
        get() = heightHolder.getValue(this, ::heightObj)
        set(value) {
            heightHolder.setValue(this, ::heightObj, value)
        }

    override fun setActive(initAdd: Boolean) {
    }
}
