/*
 * A settings panel for a particle system's velocity-limit modifier, holding three float editors
 * for "maxVelocity", "damping" and "drag" inside an inflated layout that is handed to the base
 * class as its hidden view. setProperty first passes the workspace, the MODIFIER_VELOCITY_LIMIT
 * modifier, PROP_VELOCITY and the particle system to bindProperty. It then builds each editor's
 * ranges, steps, defaults and unit conversions from the system's parameter template and registers
 * the editors with the GlobalRegister. bindValueObject attaches each editor to its current
 * dependency object and curve parameter, with a ModifierValueCallback built from the workspace's
 * current index.
 */
package layout.ae.ui.particle

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import app.ui.binding.LimitVelocityBinding
import callbacks.EditorView
import globalregister.GlobalRegister
import layout.common.valueedit.FloatArrayUnityValueObjectEditor
import app.particle.ParticleFieldModifier
import app.particle.ParticleSystem
import ixnetia.ModifierValueCallback
import app.util2.ColorNames
import app.editor.valueop.ValueEditCallback

class LimitVelocityUI : BaseModifyUnityEditor {

    /**
     * Declared above the init block so it is already inflated when init passes its root to
     * setHideView.
     */
    val hideView: LimitVelocityBinding = LimitVelocityBinding.inflate(LayoutInflater.from(context))

    init {
        setHideView(hideView.root)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context) : this(context, null, 0)

    /**
     * Builds the damping editor's item from the template found under modifierType, with one
     * ColorNames label per field value; error throws IllegalStateException when the template is
     * missing.
     */
    fun bindDamping(notifyView: ValueEditCallback?) {
        val template = particleSystem!!.findParamByName(modifierType, "damping")
            ?: error("param template is null $modifierType.$propName")

        hideView.damping.item = FloatArrayUnityValueObjectEditor.ValueEditItem(
                context.getString(template.nameRes),
                template.nameRes,
                template.maxValues,
                template.minValues,
                template.steps,
                template.defaults,
                ColorNames.getNames(template.fieldValueCount, context),
                notifyView,
                template.units,
                template.display2RealFunc,
                template.real2DisplayFunc
            )
        hideView.damping.setName(template.nameRes)
    }


    /**
     * Same construction as bindDamping, using the "drag" template and the drag editor.
     */
    fun bindDrag(notifyView: ValueEditCallback?) {
        val template = particleSystem!!.findParamByName(modifierType, "drag")
            ?: error("param template is null $modifierType.$propName")

        hideView.drag.item = FloatArrayUnityValueObjectEditor.ValueEditItem(
                context.getString(template.nameRes),
                template.nameRes,
                template.maxValues,
                template.minValues,
                template.steps,
                template.defaults,
                ColorNames.getNames(template.fieldValueCount, context),
                notifyView,
                template.units,
                template.display2RealFunc,
                template.real2DisplayFunc
            )
        hideView.drag.setName(template.nameRes)
    }

    /**
     * Same construction as bindDamping, using the "maxVelocity" template and the maxVelocity
     * editor.
     */
    fun bindMaxVelocity(notifyView: ValueEditCallback?) {
        val template = particleSystem!!.findParamByName(modifierType, "maxVelocity")
            ?: error("param template is null $modifierType.$propName")

        hideView.maxVelocity.item = FloatArrayUnityValueObjectEditor.ValueEditItem(
                context.getString(template.nameRes),
                template.nameRes,
                template.maxValues,
                template.minValues,
                template.steps,
                template.defaults,
                ColorNames.getNames(template.fieldValueCount, context),
                notifyView,
                template.units,
                template.display2RealFunc,
                template.real2DisplayFunc
            )
        hideView.maxVelocity.setName(template.nameRes)
    }

    /**
     * The bind* methods dereference particleSystem with !! and read modifierType, so bindProperty
     * is called with ps before any of them.
     */
    fun setProperty(
        workspace: EditorView,
        notifyView: ValueEditCallback?,
        globalRegister: GlobalRegister,
        ps: ParticleSystem
    ) {
        super.bindProperty(workspace,
            ParticleSystem.MODIFIER_VELOCITY_LIMIT,
            ParticleSystem.PROP_VELOCITY, ps
        )

        // Each call throws if its template is missing, so a missing "maxVelocity" stops the other
        // two editors from being bound.
        bindMaxVelocity(notifyView)
        bindDamping(notifyView)
        bindDrag(notifyView)

        // Registration comes after the items are set, so each editor is registered already
        // configured.
        globalRegister.register(hideView.maxVelocity)
        globalRegister.register(hideView.damping)
        globalRegister.register(hideView.drag)
    }

    /**
     * Each block throws if the dependency object is missing, fails on !! if the curve parameter is
     * null, and fails the cast unless the curve's composition is a ParticleFieldModifier.
     */
    override fun bindValueObject() {


        val obj0 = particleSystem!!.getParamDependencyParam(modifierType, "maxVelocity")
            ?: error("obj is null for maxVelocity in $modifierType")
        val attr0 = particleSystem!!.getCurveParam(modifierType, "maxVelocity")

        // The index is read once for each parameter and stored in that parameter's callback.
        val currentIndex0 = workspace!!.getCurrentIndex()
        val modifier0 = attr0!!.composition as ParticleFieldModifier
        val callback0 = ModifierValueCallback(currentIndex0, particleSystem!!, modifier0)

        hideView.maxVelocity.setObjWorkspace(
            workspace!!,
            obj0,
            attr0,
            particleSystem!!.layer,
            callback0
        )


        val obj1 = particleSystem!!.getParamDependencyParam(modifierType, "damping")
            ?: error("obj is null for damping in $modifierType")
        val attr1 = particleSystem!!.getCurveParam(modifierType, "damping")

        val currentIndex1 = workspace!!.getCurrentIndex()
        val modifier1 = attr1!!.composition as ParticleFieldModifier
        val callback1 = ModifierValueCallback(currentIndex1, particleSystem!!, modifier1)

        hideView.damping.setObjWorkspace(
            workspace!!,
            obj1,
            attr1,
            particleSystem!!.layer,
            callback1
        )

        val obj2 = particleSystem!!.getParamDependencyParam(modifierType, "drag")
            ?: error("obj is null for drag in $modifierType")
        val attr2 = particleSystem!!.getCurveParam(modifierType, "drag")

        val currentIndex2 = workspace!!.getCurrentIndex()
        val modifier2 = attr2!!.composition as ParticleFieldModifier
        val callback2 = ModifierValueCallback(currentIndex2, particleSystem!!, modifier2)

        hideView.drag.setObjWorkspace(
            workspace!!,
            obj2,
            attr2,
            particleSystem!!.layer,
            callback2
        )

    }
}
