/*
 * Shared base for particle modifier editors shown as a checkable panel: checking enables a
 * modifier on a ParticleSystem and records an undoable action, and unchecking disables it.
 * bindProperty stores the workspace, modifier type, property name and system, wires the check
 * callback and mirrors the modifier's current enable state. setupForModify then runs once per
 * instance: it creates the modifier data if missing, observes its state so later enable changes
 * update the checkbox, and calls the subclass's bindValueObject to attach the value editor.
 */
package layout.ae.ui.particle

import app.callback.ActionCallback
import android.content.Context
import android.util.AttributeSet
import callbacks.EditorView
import com.airbnb.lottie.model.particles.PropertyModifierData
import com.elrirel.utils.UserAction
import layout.common.valueedit.UnityStyleCheckUI
import app.particle.ParticleSystem

abstract class BaseModifyUnityEditor @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : UnityStyleCheckUI(context, attrs, defStyleAttr) {
    companion object {
        // Enables or disables the modifier and records the change as an undoable action
        private fun handleCheckChanged(
            self: BaseModifyUnityEditor,
            particleSystem: ParticleSystem,
            modifierType: Int,
            prop: String,
            workspace: EditorView,
            checked: Boolean
        ) {
            // setupForModify runs before the non-null lookup, so on the first check it creates and
            // adds the modifier data that the lookup then finds.
            if (checked) {
                self.setupForModify()
                val m = particleSystem.findModifierByName(modifierType, prop)!!
                particleSystem.addModifier(m)
                workspace.redoManager.add(
                    PropertyModifierAction(m, true, particleSystem)
                )
            } else {
                // Unchecking when no modifier exists does nothing and records no action.
                val m = particleSystem.findModifierByName(modifierType, prop)
                if (m != null) {
                    particleSystem.disableModifierData(m)
                    workspace.redoManager.add(
                        PropertyModifierAction(m, false, particleSystem)
                    )
                }
            }
        }

        private fun onModifyDataChanged(
            self: BaseModifyUnityEditor,
            oldData: PropertyModifierData?,
            newData: PropertyModifierData?
        ) {
            // Keeps the checkbox in step with the modifier's enable flag; a null new value throws.
            self.setChecked(newData!!.enable)
        }
    }

    /**
     * Set by setupForModify so that data creation, the state observer and bindValueObject happen
     * only once per instance.
     */
    var setupForMofify = false
    var modifierType = 0
    var propName = ""
    var particleSystem: ParticleSystem? = null
    open fun bindProperty(
        workspace: EditorView,
        modifierType: Int,
        propName: String,
        ps: ParticleSystem
    ) {
        this.workspace = workspace
        this.modifierType = modifierType
        this.propName = propName
        this.particleSystem = ps
        onCheckCallback = ActionCallback { checked -> handleCheckChanged(this, ps, modifierType, propName, workspace, checked) }
        val m = ps.findModifierByName(modifierType, propName)
        if (m != null) {
            setChecked(m.enable)
            // Deferred with post, so a subclass caller that finishes its own setup after
            // bindProperty, as AccelerationUI.setProperty does, completes before bindValueObject
            // runs.
            post {
                setupForModify()
            }
        } else {
            setChecked(false)
        }
    }

    fun setupForModify() {
        if (setupForMofify) return
        setupForMofify = true
        var data = particleSystem!!.findModifierByName(modifierType, propName)
        if (data == null) {
            data = particleSystem!!.findTemplateByType(modifierType)!!.createModifierData(particleSystem!!)
            particleSystem!!.addModifier(data)
        }
        val observable = particleSystem!!.getModifierParamState(data.modifyId)
            .observe { old, newValue -> onModifyDataChanged(this, old, newValue) }
        // Disposes the state observer when the view detaches, so it does not keep updating the
        // checkbox afterwards.
        runsOnDetach.add { observable?.dispose() }
        bindValueObject()
    }

    abstract fun bindValueObject()

    /**
     * perform repeats the change that handleCheckChanged already applied directly, and undo
     * applies the opposite: for an add it disables cur, otherwise it re-adds cur.
     */
    class PropertyModifierAction(
        private val cur: PropertyModifierData,
        private val add: Boolean,
        private val particleSystem: ParticleSystem
    ) : UserAction() {
        override fun perform() {
            if (add) {
                particleSystem.addModifier(cur)
            } else {
                particleSystem.disableModifierData(cur)
            }
        }

        override fun undo() {
            if (!add) {
                particleSystem.addModifier(cur)
            } else {
                particleSystem.disableModifierData(cur)
            }
        }
    }


}
