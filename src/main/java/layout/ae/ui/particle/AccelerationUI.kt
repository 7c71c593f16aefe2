/*
 * Edits a particle system's acceleration modifier through a checkable panel whose hidden content
 * is an inflated float-array editor. setProperty must run first: it hands the workspace and
 * particle system to the base class, configures the editor's ranges, defaults and per-component
 * labels, and registers the editor globally. The base class calls bindValueObject later, when the
 * modifier already exists or is checked on, to attach the live value object.
 */
package layout.ae.ui.particle

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import app.ui.binding.AccelerationBinding
import callbacks.EditorView
import layout.common.valueedit.FloatArrayUnityValueObjectEditor
import app.particle.ParticleFieldModifier
import app.particle.ParticleSystem
import ixnetia.ModifierValueCallback
import globalregister.GlobalRegister
import app.util2.ColorNames
import app.editor.valueop.ValueEditCallback

class AccelerationUI @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : BaseModifyUnityEditor(context, attrs, defStyleAttr) {

    val hideView = AccelerationBinding.inflate(LayoutInflater.from(context))

    init {
        setHideView(hideView.root)
    }

    override fun bindValueObject() {
        // Looks up the acceleration value object and its curve template by the modifier type
        // stored in bindProperty. A missing object throws at once, and the template is assumed
        // non-null because its composition is cast to ParticleFieldModifier for the change
        // callback.
        val obj = particleSystem!!.getParamDependencyParam(modifierType, "acceleration")
            ?: throw IllegalStateException("obj is null for acceleration in $modifierType")
        val template = particleSystem!!.getCurveParam(modifierType, "acceleration")
        hideView.acceleration.setObjWorkspace(workspace!!, obj, template, particleSystem!!.layer,
            ModifierValueCallback(workspace!!.currentIndex, particleSystem!!,
                template!!.composition as ParticleFieldModifier)
        )
    }

    fun setProperty(workspace: EditorView, notifyView: ValueEditCallback?,
                    globalRegister: GlobalRegister, ps: ParticleSystem) {
        // Runs first so that particleSystem and modifierType are set before the lookup below. For
        // an existing modifier, bindProperty only posts setupForModify, so the item assigned below
        // is in place before bindValueObject runs.
        super.bindProperty(workspace, ParticleSystem.MODIFIER_ACCELERATION,
            ParticleSystem.PROP_VELOCITY, ps)
        val para = particleSystem!!.findParamByName(modifierType, "acceleration")
            ?: throw IllegalStateException("param template is null $modifierType.$propName")
        val name = context.getString(para.nameRes)
        val key = para.nameRes
        hideView.acceleration.item = FloatArrayUnityValueObjectEditor.ValueEditItem(name, key,
            para.maxValues, para.minValues, para.steps,
            para.defaults, ColorNames.getNames(para.fieldValueCount, context), notifyView, para.units,
            para.display2RealFunc, para.real2DisplayFunc)
        hideView.acceleration.setName(para.nameRes)
        globalRegister.register(hideView.acceleration)
    }

}
