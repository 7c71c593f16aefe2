/*
 * Edits a color-gradient parameter of a particle modifier behind a checkable panel. It uses the
 * same enable, disable and undo flow as BaseModifyUnityEditor, but it does not inherit from it and
 * takes a configurable parameter name. setProperty must run first: it stores the workspace,
 * modifier type, property and parameter names and the system, configures the gradient editor's
 * item, mirrors the modifier's enable state and wires the check callback. bindValueObject, guarded
 * by paraSetup, makes sure the modifier data exists and is observed, then attaches the parameter
 * object and curve template. An existing modifier is bound right away rather than posted.
 */
package layout.ae.ui.particle

import app.callback.ActionCallback
import android.content.Context
import android.util.AttributeSet
import callbacks.EditorView
import com.airbnb.lottie.model.particles.PropertyModifierData
import com.elrirel.utils.UserAction
import layout.common.valueedit.FloatArrayUnityValueObjectEditor
import layout.common.valueedit.GradientColorUnityEditor
import layout.common.valueedit.UnityStyleCheckUI
import app.particle.ParticleFieldModifier
import app.particle.ParticleSystem
import ixnetia.ModifierValueCallback

class ColorParamUnityValueEditor @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : UnityStyleCheckUI(context, attrs, defStyleAttr) {
    companion object {
        // Enables or disables the modifier and records the change as an undoable action
        private fun handleCheckChanged(
            self: ColorParamUnityValueEditor,
            particleSystem: ParticleSystem,
            modifierType: Int,
            prop: String,
            workspace: EditorView,
            checked: Boolean
        ) {
            if (checked) {
                // bindValueObject runs first because its bindModifierData step creates and adds
                // the modifier data on the first check, which the non-null lookup below relies on.
                self.bindValueObject()
                val m = particleSystem.findModifierByName(modifierType, prop)!!
                particleSystem.addModifier(m)
                workspace.redoManager.add(
                    PropertyModifierAction(m, true, particleSystem)
                )
            } else {
                // When no modifier exists, nothing is disabled and no undo action is recorded.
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
            self: ColorParamUnityValueEditor,
            oldData: PropertyModifierData?,
            newData: PropertyModifierData?
        ) {
            // Mirrors the modifier's enable flag onto the checkbox; a null new value throws.
            self.setChecked(newData!!.enable)
        }
    }

    val hideView: GradientColorUnityEditor = GradientColorUnityEditor(context)

    init {
        setHideView(hideView)
    }

    /**
     * Guards bindValueObject so that data creation, the state observer and editor binding happen
     * only once per instance.
     */
    var paraSetup = false
    var modifierType = 0
    var propName = ""
    var paramName = ""
    var particleSystem: ParticleSystem? = null
    fun bindValueObject() {
        if (paraSetup) return
        paraSetup = true
        bindModifierData()
        // Throws when the parameter object is missing. The template must be non-null, since its
        // composition is cast to ParticleFieldModifier for the change callback.
        val obj = particleSystem!!.getParamDependencyParam(modifierType, paramName)
            ?: throw IllegalStateException("obj is null for $paramName in $modifierType")
        val template = particleSystem!!.getCurveParam(modifierType, paramName)
        hideView.setObjWorkspace(workspace!!, obj, template, particleSystem!!.layer,
            ModifierValueCallback(workspace!!.currentIndex, particleSystem!!,
                template!!.composition as ParticleFieldModifier)
        )
    }

    fun bindModifierData() {
        // Called only from bindValueObject in this file, so the lookup-or-create step and the
        // observer registration run once per instance. The observer keeps the checkbox synced and
        // is disposed on detach.
        var data = particleSystem!!.findModifierByName(modifierType, propName)
        if (data == null) {
            data = particleSystem!!.findTemplateByType(modifierType)!!.createModifierData(particleSystem!!)
            particleSystem!!.addModifier(data)
        }
        val observable = particleSystem!!.getModifierParamState(data.modifyId)
            .observe { old, newValue -> onModifyDataChanged(this, old, newValue) }
        runsOnDetach.add { observable?.dispose() }
    }

    fun setProperty(
        workspace: EditorView,
        modifierType: Int, propName: String, paramName: String,
        ps: ParticleSystem
    ) {
        this.workspace = workspace
        this.modifierType = modifierType
        this.propName = propName
        this.paramName = paramName
        this.particleSystem = ps
        val para = ps.findParamByName(modifierType, paramName)
            ?: throw IllegalStateException("param template is null $modifierType.$propName")
        val name = context.getString(para.nameRes)
        val key = para.nameRes
        // Unlike AccelerationUI, this passes a one-element label array and no notify callback, and
        // it leaves out the two conversion function arguments.
        hideView.item = FloatArrayUnityValueObjectEditor.ValueEditItem(
            name, key,
            para.maxValues, para.minValues, para.steps,
            para.defaults, arrayOf(""), null, para.units
        )
        hideView.setName(para.nameRes)
        val m = ps.findModifierByName(modifierType, propName)
        if (m != null) {
            setChecked(m.enable)
            // Binding happens synchronously here, after the item above has been assigned to the
            // gradient editor.
            bindValueObject()
        } else {
            setChecked(false)
        }
        // This is assigned after the initial setChecked above, so that call cannot reach
        // handleCheckChanged through a callback set by this method.
        onCheckCallback = ActionCallback { checked -> handleCheckChanged(this, ps, modifierType, propName, workspace, checked) }
    }

    /**
     * Mirrors the base class's action: perform re-applies the recorded add or disable, and undo
     * reverses it.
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
