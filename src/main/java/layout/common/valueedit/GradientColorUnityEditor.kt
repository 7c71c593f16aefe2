/*
 * Edits a gradient-color value that can be constant, a random pair or a curve. initViews inflates
 * three GradientColorUnitBinding previews into the base class's containers, and updateUi relies on
 * them through !!, so it must run after initViews. Each click handler opens the gradient picker
 * seeded from the current value and builds a new value from the chosen gradient. It passes that
 * value to obj and records a PropertyChangeAction holding the prior value in the workspace's
 * redoManager. animateEditView builds the animation screen from animatedObj's base value, with
 * pure white as the fallback gradient.
 */
package layout.common.valueedit

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import app.calsario.ColorArrayGradientFunction
import app.async.Predicate
import app.ui.binding.GradientColorUnitBinding
import com.airbnb.lottie.manager.UnityValueObject
import com.airbnb.lottie.model.content.GradientColor
import app.config.MakerHub
import app.picker.DialogHelper
import app.ui.PropertyChangeAction
import ui.viewstack.ViewStack

class GradientColorUnityEditor @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr:Int = 0) : CommonUnityValueObjectEditor(context, attrs, defStyleAttr) {
    /**
     * These bindings stay null until initViews runs; updateUi dereferences them with !!, so
     * calling it earlier throws.
     */
    var firstView: GradientColorUnitBinding? = null
    var secondView:GradientColorUnitBinding? = null
    var constView:GradientColorUnitBinding? = null

    override fun initViews() {
        firstView = GradientColorUnitBinding.inflate(LayoutInflater.from(context), curveFF.firstContainer, true)
        secondView = GradientColorUnitBinding.inflate(LayoutInflater.from(context), curveFF.secondContainer, true)
        constView = GradientColorUnitBinding.inflate(LayoutInflater.from(context), curveFF.constValueContainer, true)
    }

    /**
     * Only the previews for the value's mode are refreshed: constant fills constView, random fills
     * firstView and secondView, and a curve draws nothing. A null currentValue leaves every
     * preview as it was.
     */
    override fun updateUi() {
        val curVal = currentValue ?: return

        if (curVal.isConst()) {
            val binding = constView!!
            binding.gradientView.gradientColor = UnityValueObject.toGradientColor(curVal.constValue())
        } else if (curVal.isRandom()) {
            val firstB = firstView!!
            firstB.gradientView.gradientColor = UnityValueObject.toGradientColor(curVal.first)
            val secondB = secondView!!
            secondB.gradientView.gradientColor = UnityValueObject.toGradientColor(curVal.second)
        } else if (curVal.isCurve()){
            // curve values have no preview here
        }
    }

    override val touchView: View? = null

    override fun onConstClicked() {
        val curUnity = currentValue ?: return
        DialogHelper.showGradientPickerDialog(
            MakerHub.getCurrentActivity(),
            curUnity.firstToGradient(),
            null,
            null,
            object : DialogHelper.GradientApplyCallback {
                override fun onApply(clr: GradientColor?, startPoint: PointF?, endPoint: PointF?) {
                    // currentValue is read again inside the callback instead of reusing curUnity,
                    // so the update builds on the value current when Apply is pressed, and that
                    // same value is kept as the old value for undo.
                    val latest = currentValue
                    val item = obj!!
                    val newVal = latest!!.createWithFirstValueUpdate(UnityValueObject.toFloatArray(clr!!))
                    item.A(newVal)
                    workspace!!.redoManager.add(PropertyChangeAction(latest, obj!!))
                }
            })
    }

    override fun onFirstClicked() {
        val curUnity = currentValue ?: return
        DialogHelper.showGradientPickerDialog(MakerHub.getCurrentActivity(), curUnity.firstToGradient(), null, null, object : DialogHelper.GradientApplyCallback{
            override fun onApply(
                clr: GradientColor?,
                startPoint: PointF?,
                endPoint: PointF?
            ) {
                val latest = currentValue
                val item = obj!!
                val newVal = latest!!.createWithFirstValueUpdate(UnityValueObject.toFloatArray(clr!!))
                item.A(newVal)
                workspace!!.redoManager.add(PropertyChangeAction(latest, obj!!))
            }
        })
    }

    override fun onSecondClicked() {
        val curUnity = currentValue ?: return
        DialogHelper.showGradientPickerDialog(MakerHub.getCurrentActivity(), curUnity.secondToGradient(), null, null, object : DialogHelper.GradientApplyCallback{
            override fun onApply(
                clr: GradientColor?,
                startPoint: PointF?,
                endPoint: PointF?
            ) {
                val latest = currentValue
                val item = obj!!
                // Only the second endpoint is replaced; the first is carried over from latest.
                val newVal = latest!!.createWithSecondValueUpdate(UnityValueObject.toFloatArray(clr!!))
                item.A(newVal)
                workspace!!.redoManager.add(PropertyChangeAction(latest, obj!!))
            }
        })
    }

    /**
     * A new function object is built on every read, bound to whatever animatedObj holds at that
     * moment; reading it while workspace or animatedObj is null throws.
     */
    override val animateEditView: Predicate<ViewStack.Screen, Double>
        get() = ColorArrayGradientFunction(
            workspace!!,
            this.animatedObj!!.baseValue,
            GradientColor.createPureColor(Color.WHITE)
        )
}
