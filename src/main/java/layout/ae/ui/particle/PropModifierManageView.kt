/*
 * Holds the editor, registry, layer and property name for a particle property-modifier panel,
 * whose `ff` returns null. All lateinit fields must be assigned before use.
 */
package layout.ae.ui.particle

import android.widget.FrameLayout
import app.particle.ParticleLayer
import app.particle.ParticleSystem
import app.editor.valueop.ValueEditCallback
import app.ui.binding.PropModifierManageBinding
import callbacks.EditorView
import globalregister.GlobalRegister

class PropModifierManageView protected constructor() : FrameLayout(null) {
    lateinit var workspace: EditorView
    lateinit var touchManage: GlobalRegister
    lateinit var layer: ParticleLayer
    lateinit var propName: String
    var showNotifyView: ValueEditCallback? = null

    val currentParticle: ParticleSystem
        get() = layer.particleSystem!!

    val runOnDetach = arrayListOf<Runnable>()

    val ff: PropModifierManageBinding?
        get() = null

    /**
     * Each queued Runnable runs once in insertion order, then the list is emptied so none repeats
     * on a later detach.
     */
    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        runOnDetach.forEach {
            it.run()
        }
        runOnDetach.clear()
    }
}
