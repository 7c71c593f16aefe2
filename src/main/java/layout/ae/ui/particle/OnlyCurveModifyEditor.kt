/*
 * Shows a particle parameter either as a curve or as a two-value random choice inside a
 * collapsible editor, and lets the user switch between the two modes with a spinner or open a
 * cubic curve panel. Assigning obj stores the observable parameter and passes its `a` call a
 * callback that resyncs the spinner and icon; the returned Disposable is kept in objToken and
 * released on detach. setProperty must run first: it hands workspace, modifier type and system to
 * bindProperty and stores paramName, which bindValueObject later uses to fetch obj. Spinner
 * choices call switchToCurve or switchToRandom, which build a converted value, pass it to obj's
 * `A` and record an undoable PropertyChangeAction.
 */
package layout.ae.ui.particle

import android.animation.AnimatorSet
import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import app.async.Disposable
import app.particle.ParticleSystem
import app.ui.DebouncedClickListener
import app.ui.PropertyChangeAction
import app.ui.binding.CurveEditorBinding
import app.util2.AppLogger
import app.util2.ListUtils
import callbacks.EditorView
import com.airbnb.lottie.manager.UnityValueObject
import com.airbnb.lottie.model.ObservableProperty
import com.elrirel.R
import app.util2.LogTag
import layout.ae.ui.view.DrawCubicView
import layout.ae.ui.view.KeyframeSpeedUI
import view.animation.ViewAnimations

/**
 * 显示和编辑曲线或随机值，作为Particle中的展开编辑元素
 */
class OnlyCurveModifyEditor : BaseModifyUnityEditor {

    /**
     * Holds the Disposable for the listener attached to the current obj; it is disposed and
     * replaced whenever obj changes.
     */
    var objToken: Disposable? = null
    val currentValue: UnityValueObject?
        get() = obj?.w()

    /**
     * Inflated once per instance and handed to setHideView at the end of the constructor as the
     * expandable content.
     */
    var hideView: CurveEditorBinding = CurveEditorBinding.inflate(LayoutInflater.from(context))
    var paramName = ""

    var curAnimataion: AnimatorSet? = null
        set(value) {
            // The previous highlight is cancelled before being replaced, so a new highlight on
            // middleContainer does not overlap an old one.
            if (value != field) {
                field?.cancel()
                field = value
            }
        }

    var obj: ObservableProperty<UnityValueObject>? = null
        set(value) {
            // Assigning the same property returns early, which keeps the existing listener instead
            // of disposing and re-attaching it.
            if (field == value) {
                return
            }
            // The old listener is released before the field changes, so callbacks from a previous
            // property stop updating this view.
            objToken?.dispose()
            field = value
            objToken = value?.a { pre, cur ->
                syncSpinnerSelection()
            }
            runsOnDetach.add(Runnable {
                objToken?.dispose()
                objToken = null
            })
            // Syncs right away with the new value rather than waiting for the listener to fire.
            syncSpinnerSelection()
        }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        val ctx: Context = getContext()
        // Order matters: index 0 is the curve entry and index 1 the random entry, matching the
        // positions handled in onItemSelected and set by syncSpinnerSelection.
        val items: MutableList<String?> = ListUtils.listOf(
            ctx.getResources().getString(R.string.unity_curve_value),
            ctx.getResources().getString(R.string.unity_random_two)
        )
        val ad: ArrayAdapter<String?> =
            ArrayAdapter<String?>(getContext(),
                R.layout.spinner_item, items)
        ad.setDropDownViewResource(R.layout.spinner_dropdown_item)
        hideView.planetsSpinner.setAdapter(ad)
        hideView.planetsSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Picking the mode that is already active is harmless, because both switch methods
                // return early in that case; this matters because setSelection in
                // syncSpinnerSelection can fire this listener.
                when (position) {
                    0 -> switchToCurve()
                    1 -> switchToRandom()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                //nothing
            }
        })
        hideView.middleContainer.setOnClickListener(DebouncedClickListener { v ->
            openCurveEditor()
        })
        setHideView(hideView.getRoot())
    }

    /**
     * Opens the cubic speed panel only for curve values; a random value does nothing, and a null
     * value only logs an error.
     */
    private fun openCurveEditor() {
        val cur = currentValue
        if (cur == null) {
            AppLogger.error(LogTag.getTag(), "current value is null on middle")
            return
        }
        if (!cur.isCurve()) {
            //not curve return directly
            return
        }
        //start curve editor
        val ui = KeyframeSpeedUI(workspace!!, cur.ctr0, cur.ctr1)
        ui.onPathListner = (object : DrawCubicView.PathListener {
            //记录开始移动前的值
            var previousValue: UnityValueObject? = null
            // Captures the value before the drag, so onEnd records one undo step for the whole
            // gesture instead of one step per move.
            override fun onBegin() {
                previousValue = currentValue
            }

            override fun onChanged(
                start: PointF,
                ctrl: PointF,
                ctr2: PointF,
                end: PointF
            ) {
                //创建新的对象
                val value = currentValue!!
                // Only the two inner control points are used; start and end are ignored, so the
                // curve's endpoints stay fixed.
                val newValue = value.createWithCtrs(ctrl, ctr2)
                //直接设置到对象中
                obj!!.A(newValue)
            }

            override fun onEnd() {
                // The undo action gets the pre-drag value and the property, whereas the switch
                // methods pass the old and new values explicitly.
                workspace!!.getRedoManager().add(PropertyChangeAction<UnityValueObject>(previousValue, obj!!))
            }
        })
        //添加监听器，监听数据变化， 将变化的数据更新到界面上
        val binding = obj!!.a { pre, cur ->
            AppLogger.error(LogTag.getTag(), "set ctr points on observer")
            // Keeps the panel's control points in step with ctr0 and ctr1 of each new value.
            ui.setCtrPoints(cur!!.ctr0, cur.ctr1)
        }
        // The listener is disposed when the panel is popped, so a closed panel is no longer
        // updated.
        ui.addOnpopCallback {
            binding?.dispose()
        }
        //显示面板
        workspace!!.getSettings().showPanel(ui)
    }

    /**
     * 切换到曲线
     */
    fun switchToCurve() {
        val cur = currentValue
        if (cur == null) {
            return
        }
        if (cur.isCurve()) {
            return
        }
        val newValue = cur.createCurveWithCurrent()
        obj?.A(newValue)
        refreshIcon()
        // Only the switch to curve starts a highlight; switching to random leaves middleContainer
        // unanimated.
        curAnimataion = ViewAnimations.animateHighlight(hideView.middleContainer)
        workspace!!.getRedoManager().add(
            PropertyChangeAction<UnityValueObject>(
                cur,
                newValue, obj!!
            )
        )
    }

    /**
     * 切换到随机值
     */
    fun switchToRandom() {
        val cur = currentValue
        if (cur == null) {
            return
        }
        if (cur.isRandom()) {
            //no need
            return
        }
        val newValue = cur.createRandomWithCurrent()
        obj?.A(newValue)
        refreshIcon()
        workspace!!.getRedoManager().add(
            PropertyChangeAction<UnityValueObject>(
                cur,
                newValue, obj!!
            )
        )
    }

    fun refreshIcon() {
        // Both branches fade the image in from alpha 0 to 1; they differ only in the drawable:
        // curve for curve values, arrow_back for every other value.
        val cur = currentValue ?: return
        if (cur.isCurve()) {
            hideView.imageView83.setImageResource(R.drawable.curve)
            hideView.imageView83.setAlpha(0f)
            hideView.imageView83.animate().alpha(1f).start()
        } else {
            hideView.imageView83.setImageResource(R.drawable.arrow_back)
            hideView.imageView83.setAlpha(0f)
            hideView.imageView83.animate().alpha(1f).start()
        }
    }

    fun syncSpinnerSelection() {
        val cur = currentValue ?: return
        if (cur.isCurve()) {
            hideView.planetsSpinner.setSelection(0)
        } else if (cur.isRandom()) {
            hideView.planetsSpinner.setSelection(1)
        }
        //update icon
        refreshIcon()
    }

    fun setProperty(
        workspace: EditorView,
        modifierType: Int,
        propName: String,
        paramName: String,
        ps: ParticleSystem
    ) {
        super.bindProperty(workspace, modifierType, propName, ps)
        this.paramName = paramName
        // A missing parameter template throws before nameText is set, so a bad modifierType or
        // paramName fails at binding time.
        val tp = ps.findParamByName(modifierType, paramName)
        if (tp == null) {
            throw IllegalStateException("param template is null " + modifierType + "." + propName)
        }
        hideView.nameText.setText(tp.nameRes)
    }

    /**
     * Rebinds the value object from the particle system and refreshes the view.
     */
    override fun bindValueObject() {
        // The setter re-attaches the listener only when the property differs; the explicit sync
        // covers the case where the same property comes back and the setter returns early.
        this.obj = (particleSystem!!.getParamDependencyParam(modifierType, paramName))
        syncSpinnerSelection()
    }
}
