/*
 * A single-parameter counterpart of the velocity-limit panel: one FloatArrayUnityValueObjectEditor
 * built in code edits whichever modifier parameter the caller names. setProperty binds the base
 * class, stores paramName and builds the editor's item from that parameter's template. It can also
 * attach a custom value-to-text function. bindValueObject later uses the stored paramName to fetch
 * the dependency object and curve parameter, so setProperty must run before it.
 */
package layout.ae.ui.particle

import android.content.Context
import android.util.AttributeSet
import app.async.Predicate
import callbacks.EditorView
import layout.common.valueedit.FloatArrayUnityValueObjectEditor
import app.particle.ParticleFieldModifier
import app.particle.ParticleSystem
import ixnetia.ModifierValueCallback
import app.util2.ColorNames
import app.editor.valueop.ValueEditCallback

open class ModifyParamCheckUnityValueEditor :
    BaseModifyUnityEditor {

    /**
     * Set only by setProperty and read by bindValueObject to find the dependency object and curve
     * for the edited parameter.
     */
    var paramName = ""
    val hideView: FloatArrayUnityValueObjectEditor = FloatArrayUnityValueObjectEditor(context)

    init {
        setHideView(hideView)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context) : this(context, null, 0)

    /**
     * The template is looked up by paramName, while propName goes only to bindProperty and the
     * error message.
     */
    fun setProperty(
        workspace: EditorView,
        notifyView: ValueEditCallback?,
        modifierType: Int,
        propName: String,
        paramName: String,
        ps: ParticleSystem,
        value2str: Predicate<String, FloatArray>? = null
    ) {

        super.bindProperty(workspace, modifierType, propName, ps)
        this.paramName = paramName

        val template = ps.findParamByName(modifierType, paramName)
            ?: error("param template is null $modifierType.$propName")

        // value2str is passed as an extra last argument only when given; otherwise the shorter
        // ValueEditItem constructor is used.
        val item = if (value2str != null) {
            FloatArrayUnityValueObjectEditor.ValueEditItem(
                context.getString(template.nameRes),
                template.nameRes,
                template.maxValues,
                template.minValues,
                template.steps,
                template.defaults,
                ColorNames.getNames(template.fieldValueCount, context),
                notifyView, template.units,
                template.display2RealFunc,
                template.real2DisplayFunc,
                value2str
            )
        } else {
            FloatArrayUnityValueObjectEditor.ValueEditItem(
                context.getString(template.nameRes),
                template.nameRes,
                template.maxValues,
                template.minValues,
                template.steps,
                template.defaults,
                ColorNames.getNames(template.fieldValueCount, context),
                notifyView, template.units,
                template.display2RealFunc,
                template.real2DisplayFunc
            )
        }

        hideView.item = item
        hideView.setName(template.nameRes)
    }

    /**
     * Throws if the dependency object is missing, fails on !! for a null curve parameter, and
     * fails the cast unless the curve's composition is a ParticleFieldModifier.
     */
    override fun bindValueObject() {
        val obj0 = particleSystem!!.getParamDependencyParam(modifierType, paramName)
            ?: error("obj is null for $paramName in $modifierType")
        val attr0 = particleSystem!!.getCurveParam(modifierType, paramName)

        val currentIndex0 = workspace!!.getCurrentIndex()
        val modifier0 = attr0!!.composition as ParticleFieldModifier
        val callback0 = ModifierValueCallback(currentIndex0, particleSystem!!, modifier0)

        hideView.setObjWorkspace(
            workspace!!,
            obj0,
            attr0,
            particleSystem!!.layer,
            callback0
        )
    }
}
