/*
 * Abstract base for particle modifier panels holding an editor, a layer, an integer modifier type
 * (default 0) and a weak reference to the owning check UI. Because that reference is weak, the
 * panel does not keep that UI alive.
 */
package layout.ae.ui.particle

import android.widget.FrameLayout
import app.particle.ParticleLayer
import app.particle.ParticleSystem
import app.ui.binding.UnityModifierContainerBinding
import callbacks.EditorView
import java.lang.ref.WeakReference
import layout.common.valueedit.UnityStyleCheckUI

abstract class UnityModifierBase protected constructor(): FrameLayout(null) {
    lateinit var workspace: EditorView
    lateinit var layer: ParticleLayer

    val currentParticle: ParticleSystem
        get() = layer.particleSystem!!

    var modifierType = 0

    lateinit var ownerUi: WeakReference<UnityStyleCheckUI>

    val runOnDetach = arrayListOf<Runnable>()

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The list is not cleared here, so a later detach runs the same callbacks again.
        runOnDetach.forEach { it.run() }
    }

    val containerF: UnityModifierContainerBinding?
        get() = null
}
