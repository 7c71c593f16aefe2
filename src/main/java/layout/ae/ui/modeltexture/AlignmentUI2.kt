/*
 * Holds the state of a texture-alignment panel: the editor, layer and mesh item it works on, and
 * the labels and seek bars for scale, x, y, right and bottom. It also holds the three
 * texture-sampler labels. Scale factor and sampler are delegated properties that route reads and
 * writes through undo-aware wrappers. Destroying the panel also closes any open undo group on the
 * workspace's redo manager.
 */
package layout.ae.ui.modeltexture

import android.widget.TextView
import app.data.MeshItem
import callbacks.EditorView
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.utils.undos.UiUndoBinding
import com.elrirel.utils.undos.UndoableValue
import com.elrirel.utils.undos.ViewBaseImpl
import layout.common.SeekBarWithAddAndMinus

class AlignmentUI2 protected constructor() : ViewBaseImpl(null, null, 0) {
    lateinit var workspace:EditorView
        private set
    lateinit var layer: Layer
        private set
    lateinit var meshTextureItem: MeshItem
        private set
    var curSelect: TextView? = null

    lateinit var scaleFactorTV:TextView
    lateinit var seekBarWithAddAndMinus: SeekBarWithAddAndMinus
    var textureScaleFactor by scaleFactorDelegate
    protected lateinit var scaleFactorDelegate: UndoableValue<Float>
    /**
     * Nullable so that null can mean no scale has been saved, as distinct from a saved value of
     * zero.
     */
    var oldScaleForFreeMap:Float? = null
    var minScaleFactor = 0f
        private set

    lateinit var x_value: TextView
    lateinit var x_seekbar: SeekBarWithAddAndMinus

    lateinit var y_value: TextView
    lateinit var y_seekbar: SeekBarWithAddAndMinus

    lateinit var right_value: TextView
    lateinit var right_seekbar: SeekBarWithAddAndMinus

    lateinit var bottom_value: TextView
    lateinit var bottom_seekbar: SeekBarWithAddAndMinus

    lateinit var repeat:TextView
    lateinit var mirror:TextView
    lateinit var clampToEdge:TextView
    var textureSampler:Int? by textureSamplerDelegate
    protected lateinit var textureSamplerDelegate: UiUndoBinding<Int?>

    override fun setActive(initAdd: Boolean) {

    }
    override fun onDestroy() {
        super.onDestroy()
        // Runs after the base cleanup and reads the lateinit workspace, so workspace must have
        // been assigned before destroy or this access throws.
        workspace.redoManager.resetGroupToNull()
    }
}
