/*
 * Edits a float-array property that can hold a constant, a curve or a random pair of values, shown
 * as one Android view built from CurveValueEditorBinding2. A spinner picks the mode, and
 * switchToConst, switchToCurve and switchToRandom rebuild the stored object in that mode;
 * updateValueViews then shows the matching group and text. Tapping a value opens an EditValueView
 * on the workspace settings stack, and edits flow through the ValueEditor objects, which convert
 * between shown and stored units and record undo steps. A horizontal drag on the constant value
 * steps it through TouchHandler. Callers set item and then setObjWorkspace, and the change tokens
 * are disposed when the view is detached.
 */
package layout.common.valueedit

import android.animation.AnimatorSet
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout

import fensano.AnimatableValueRegistry
import fensano.EditValueViewModel

import app.calsario.ChoiceItem
import app.animation.animatable.FloatArrayAnimatable
import app.async.Disposable
import app.async.Predicate
import app.lottie.Timeline
import app.picker.ValueItem
import app.ui.DebouncedClickListener
import app.ui.PropertyChangeAction
import app.ui.ValueEditor
import app.ui.binding.CurveValueEditorBinding2
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.ListUtils
import app.util2.ThreadPools
import app.view3.ViewVisibilityGroup

import callbacks.EditorView

import com.airbnb.lottie.manager.UnityValueObject
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.R

import globalregister.TouchEditor

import layout.ae.ui.common_animation.CommonAnimationOperateLayout

import app.editor.valueop.AnimatedObj
import app.editor.valueop.CurveEditorName
import app.editor.valueop.FloatFormatter
import app.editor.valueop.ValueEditCallback

import view.animation.ViewAnimations

import java.util.Timer
import java.util.TimerTask

import kotlin.math.abs

open class FloatArrayUnityValueObjectEditor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    FrameLayout(context, attrs, defStyleAttr), TouchEditor {

    /**
     * Inflated in the property initializer and attached to this view, so it already exists when
     * the init block wires the spinner and the click listeners.
     */
    val curveFF: CurveValueEditorBinding2 = CurveValueEditorBinding2.inflate(LayoutInflater.from(context), this, true)

    /**
     * Every FloatArray here is read by component index in parallel with itemLabels and units, so
     * each must be at least as long as the value arrays being edited. display2Real and
     * real2Display convert between stored and shown values, and value2str turns a shown array into
     * text.
     */
    open class ValueEditItem(name: String,
                        editTitle: Int,
                        maxValue: FloatArray,
                        minValue: FloatArray,
                        steps: FloatArray,
                        defaults: FloatArray,
                        itemLabels: Array<String>,
                        showNotifyView: ValueEditCallback? = null,
                        units: Array<String>? = null,
                        display2Real: Predicate<FloatArray, FloatArray>? = null,
                        real2Display: Predicate<FloatArray, FloatArray>? = null,
                        value2str: Predicate<String, FloatArray> = Predicate { formatValues(it) }) {
        val name: String = name
        val editTitle = editTitle
        val maxValue = maxValue
        val minValue = minValue
        val steps = steps
        val defaults = defaults
        val itemLabels = itemLabels
        val units = units
        val showNotifyView = showNotifyView
        val display2Real: Predicate<FloatArray, FloatArray>? = display2Real
        val real2Display: Predicate<FloatArray, FloatArray>? = real2Display
        val value2str = value2str

        companion object {
            /**
             * Empty input gives "", a single element goes through format and more go through
             * formatAll, each with 2 passed to FloatFormatter; for example [0.5] calls format(0.5,
             * 2).
             */
            fun formatValues(values: FloatArray): String {
                if(values.isEmpty()) return ""
                if(values.size == 1) {
                    return FloatFormatter.format(values[0], 2)
                }
                return FloatFormatter.formatAll(values.iterator(), 2)
            }
        }
    }

    /**
     * Acts only when the property changes: it disposes the old token, keeps the Disposable
     * returned by a (whose callback reaches onObjChanged), queues that disposal for the next
     * detach and redraws at once.
     */
    var obj: ObservableProperty<UnityValueObject>? = null
        set(value) {
            if(field != value) {
                objToken?.dispose()
                field = value
                objToken = value?.a { a, b -> onObjChanged(a, b) }
                // A new disposal runnable is queued on every change; onDetachedFromWindow runs
                // them all and then clears the list.
                runsOnDetach.add { disposeObjToken() }
                updateValueViews()
            }
        }

    val runsOnDetach = arrayListOf<Runnable>()

    /**
     * Last object drawn; updateValueViews skips the redraw when the current object equals this by
     * ==.
     */
    var lastUpdated: UnityValueObject? = null
    var objToken: Disposable? = null

    /**
     * Must be set before anything renders: updateValueViews returns early while it is null, and
     * the editors and step functions force-unwrap it. Assigning it does not redraw by itself.
     */
    var item: ValueEditItem? = null

    /**
     * Follows the same pattern as obj: it swaps tokens, queues disposal on detach and redraws.
     */
    var animatedObj: AnimatedObj<FloatArray, FloatArray>? = null
        set(value) {
            if(field != value) {
                animatedToken?.dispose()
                field = value
                animatedToken = value?.a { a, b -> onAnimatedChanged(a, b)}
                runsOnDetach.add(Runnable { disposeAnimatedToken() })
                updateValueViews()
            }
        }

    var ownerLayer: Layer? = null
    var workspace: EditorView? = null
    internal var animationProvider: Timeline? = null
    var animatedToken: Disposable? = null
    var selectTypes: List<String> = ListUtils.asList(context.getString(R.string.unity_const_value),
        context.getString(R.string.unity_curve_value), context.getString(R.string.unity_random_two))

    /**
     * Holds the three mode groups; updateValueViews passes it the group that matches the current
     * mode.
     */
    val uniqueVisibleSelector: ViewVisibilityGroup = ViewVisibilityGroup()

    init {
        ArrayAdapter.createFromResource(context, R.array.planets_array,
            R.layout.spinner_item).also { adapter ->
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
            // Apply the adapter to the spinner
            curveFF.planetsSpinner.adapter = adapter

            curveFF.planetsSpinner.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Position 0 is constant, 1 is curve and 2 is random, the same indices
                    // updateValueViews selects. If this fires for a selection made by
                    // updateValueViews, the switch method finds the value already in that mode and
                    // returns without writing.
                    when(position) {
                        0 -> switchToConst()
                        1 -> switchToCurve()
                        2 -> switchToRandom()
                        else -> return
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }

        uniqueVisibleSelector.addView(curveFF.constValueGroup)
        uniqueVisibleSelector.addView(curveFF.randomValueGroup)
        uniqueVisibleSelector.addView(curveFF.curveValueGroup)

        // The constant, first and second containers are wrapped in DebouncedClickListener; the
        // curve container calls onCurveClick directly.
        curveFF.constValueContainer.setOnClickListener(DebouncedClickListener(::onConstClick))
        curveFF.firstContainer.setOnClickListener(DebouncedClickListener(::onFirstClick))
        curveFF.secondContainer.setOnClickListener(DebouncedClickListener(::onSecondClick))
        curveFF.curveMiddleContainer.setOnClickListener { onCurveClick(it)}

        // The optional item_name XML attribute sets the label; the TypedArray is recycled after it
        // is read.
        if (attrs != null) {
            val s = context.obtainStyledAttributes(attrs, R.styleable.SlideValueEditor)
            val name = s.getString(R.styleable.SlideValueEditor_item_name)
            if (name != null) {
                setName(name)
            }
            s.recycle()
        }
    }

    /**
     * The shorter constructors pass a null attrs and style 0, so the init block skips attribute
     * reading.
     */
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0) {}
    constructor(context: Context): this(context, null) {}

    /**
     * The arguments are ignored; it only redraws, and the redraw itself skips an unchanged value.
     */
    private fun onAnimatedChanged(a: FloatArray?, b: FloatArray?) {
        updateValueViews()
    }

    private fun disposeAnimatedToken() {
        animatedToken?.dispose()
        animatedToken = null
    }

    private fun onObjChanged(a: UnityValueObject?, b: UnityValueObject?) {
        updateValueViews()
    }

    private fun disposeObjToken() {
        objToken?.dispose()
        objToken = null
    }

    /**
     * Returns the input unchanged when there is no item, no display2Real converter, or the
     * converter returns null; otherwise it returns the converter's result.
     */
    private fun toReal(v: FloatArray): FloatArray {
        val anItem = item ?: return v
        anItem.display2Real?.let {
            return it.Func1(v) ?: v
        }
        return v
    }

    /**
     * The mirror of toReal, using real2Display.
     */
    private fun toDisplay(v: FloatArray): FloatArray {
        val anItem = item ?: return v
        anItem.real2Display?.let {
            return it.Func1(v) ?: v
        }
        return v
    }

    /**
     * Wraps one value in a one-element array for real2Display and takes element 0; the item
     * builders use it to convert limits, steps and defaults.
     */
    fun toDisplayOne(v: Float): Float {
        var aItem = item ?: return v
        if(aItem.real2Display != null) {
            val ret = aItem.real2Display!!.Func1(floatArrayOf(v))
            return ret[0]
        }
        return v
    }

    /**
     * Does nothing unless a value, an item and a workspace are all present. It builds one
     * ValueItem per component of the constant array in shown units and pushes an EditValueView
     * whose edits go through firstOnValueChanged. obj is non-null here because getCurrentValue
     * returned a value.
     */
    private fun showConstEditor() {
        val pValue = getCurrentValue()
        val pWorkspace = workspace
        val aItem = item
        if (aItem != null && pValue != null && pWorkspace != null) {
            val values = toDisplay(pValue.constValue())
            val items = ArrayList<ValueItem>(values.size)
            for (i in values.indices) {
                items.add(createConstItem(values, i))
            }
            val value = EditValueView(
                pWorkspace,
                aItem.editTitle,
                items,
                firstOnValueChanged,
                obj!!
            )
            pWorkspace.getSettings().push(value)
        }
    }

    /**
     * Shows pValue.first, which must be non-null; it is reached from firstContainer, which is
     * shown in random mode.
     */
    private fun showFirstEditor() {
        val pValue = getCurrentValue()
        val pWorkspace = workspace
        val aItem = item
        if(aItem != null && pValue != null && pWorkspace != null) {
            val values = toDisplay(pValue.first!!)
            val items = ArrayList<ValueItem>(values.size)
            for(i in values.indices) {
                items.add(createFirstItem(values, i))
            }
            val value = EditValueView(pWorkspace, aItem.editTitle, items, firstOnValueChanged, obj!!)
            pWorkspace.getSettings().push(value)
        }
    }

    /**
     * Builds a ValueItem from the label, the current shown value and the min, max, step and
     * default, each converted by toDisplayOne, plus the unit or "" when units is null. For
     * example, i = 1 with itemLabels ["x", "y"] gives the label "y".
     */
    private fun createFirstItem(values: FloatArray, i: Int): ValueItem {
        val maxV = item!!.maxValue
        val minV = item!!.minValue
        val units1 = item!!.units
        val itemNames = item!!.itemLabels
        val stepV = item!!.steps
        val defaultValue = item!!.defaults
        val unit = if(units1 == null) "" else units1[i]
        return ValueItem(itemNames[i], values[i], toDisplayOne(minV[i]), toDisplayOne(maxV[i]), toDisplayOne(stepV[i]), toDisplayOne(defaultValue[i]), unit)
    }

    /**
     * The mirror of showFirstEditor for pValue.second, with edits going through
     * secondOnValueChanged.
     */
    private fun showSecondEditor() {
        val pValue = getCurrentValue()
        val pWorkspace = workspace
        val aItem = item
        if(aItem != null && pValue != null && pWorkspace != null) {
            val values = toDisplay(pValue.second!!)
            val items = ArrayList<ValueItem>(values.size)
            for(i in values.indices) {
                items.add(createSecondItem(values, i))
            }
            val value = EditValueView(pWorkspace, aItem.editTitle, items, secondOnValueChanged, obj!!)
            pWorkspace.getSettings().push(value)
        }
    }

    /**
     * Same construction as createFirstItem, applied to the second array.
     */
    private fun createSecondItem(values: FloatArray, i: Int): ValueItem {
        val maxV = item!!.maxValue
        val minV = item!!.minValue
        val units1 = item!!.units
        val itemNames = item!!.itemLabels
        val stepV = item!!.steps
        val defaultValue = item!!.defaults
        val unit = if(units1 == null) "" else units1[i]
        return ValueItem(itemNames[i], values[i], toDisplayOne(minV[i]), toDisplayOne(maxV[i]), toDisplayOne(stepV[i]),
            toDisplayOne(defaultValue[i]), unit)
    }

    /**
     * Same construction again, applied to the constant array.
     */
    private fun createConstItem(values: FloatArray, i: Int): ValueItem {
        val maxV = item!!.maxValue
        val minV = item!!.minValue
        val units1 = item!!.units
        val itemNames = item!!.itemLabels
        val stepV = item!!.steps
        val defaultValue = item!!.defaults
        val unit = if(units1 == null) "" else units1[i]
        return ValueItem(itemNames[i], values[i], toDisplayOne(minV[i]), toDisplayOne(maxV[i]), toDisplayOne(stepV[i]), toDisplayOne(defaultValue[i]), unit)
    }

    // 向左边拉
    var prevValue: Predicate<FloatArray, FloatArray> = Predicate<FloatArray, FloatArray>{ subtractOffsetScaled(it) }
    // 向右边拉
    var nextValue: Predicate<FloatArray, FloatArray> = Predicate<FloatArray, FloatArray>{ addOffsetScaled(it) }

    /**
     * Adds each component's step and then passes the sum to AppUtils.clampFloat with that
     * component's min and max. For example, values [0.5, 2] with steps [0.1, 1] give [0.6, 3]
     * before clamping. Returns null when there is no item.
     */
    private fun addOffsetScaled(values: FloatArray): FloatArray? {
        val aItem = item ?: return null
        val ret = FloatArray(values.size)
        for(i in values.indices) {
            ret[i] = values[i] + aItem.steps[i]
            ret[i] = AppUtils.clampFloat(ret[i], aItem.minValue[i], aItem.maxValue[i])
        }
        return ret
    }

    /**
     * Subtracts each step and then clamps; for example, [0.5, 2] with steps [0.1, 1] give [0.4, 1]
     * before clamping.
     */
    private fun subtractOffsetScaled(values: FloatArray): FloatArray? {
        val aItem = item ?: return null
        val ret = FloatArray(values.size)
        for(i in values.indices) {
            ret[i] = values[i] - aItem.steps[i]
            ret[i] = AppUtils.clampFloat(ret[i], aItem.minValue[i], aItem.maxValue[i])
        }
        return ret
    }

    /**
     * Called in order onBegin, then setValue any number of times, then end. onBegin records the
     * object, setValue converts shown values to stored ones and passes a copy built by
     * createWithFirstValueUpdate to obj.A, and end adds one PropertyChangeAction only when the
     * object differs from the recorded one. A whole gesture therefore becomes a single undo step,
     * and an unchanged gesture adds none. The constant editor and the drag handler also use it.
     */
    val firstOnValueChanged: ValueEditor<FloatArray> = object : ValueEditor<FloatArray> {
        private var beginValue: UnityValueObject? = null
        override fun end() {
            if (obj!!.w() != beginValue) {
                workspace!!.getRedoManager().add(
                    PropertyChangeAction(
                        beginValue,
                        obj!!
                    )
                )
            }
        }

        // Returns the first array in shown units.
        override fun getValue(): FloatArray {
            return toDisplay(obj!!.w()!!.first!!)
        }

        override fun onBegin() {
            beginValue = obj!!.w()
        }

        override fun setValue(v: FloatArray) {
            obj!!.A(obj!!.w()!!.createWithFirstValueUpdate(toReal(v)))
        }
    }

    /**
     * The same lifecycle as firstOnValueChanged, applied to the second array through
     * createWithSecondValueUpdate.
     */
    val secondOnValueChanged: ValueEditor<FloatArray> = object : ValueEditor<FloatArray> {
        private var beginValue: UnityValueObject? = null
        override fun end() {
            if (obj!!.w() != beginValue) {
                workspace!!.getRedoManager().add(
                    PropertyChangeAction(
                        beginValue,
                        obj!!
                    )
                )
            }
        }

        override fun getValue(): FloatArray {
            return toDisplay(obj!!.w()!!.second!!)
        }

        override fun onBegin() {
            beginValue = obj!!.w()
        }

        override fun setValue(v: FloatArray) {
            obj!!.A(obj!!.w()!!.createWithSecondValueUpdate(toReal(v)))
        }
    }

    private fun onFirstClick(view: View) {
        showFirstEditor()
    }

    private fun onSecondClick(view: View) {
        showSecondEditor()
    }

    /**
     * The curve container opens the animation editor rather than a value editor.
     */
    private fun onCurveClick(view: View) {
        playCurveAnimation()
    }

    private fun onConstClick(view: View) {
        showConstEditor()
    }

    /**
     * Horizontal travel, measured from lastX, that a move must exceed before a step fires; it is
     * set from AppUtils.scaleByDensity(4).
     */
    var sensibleMoveDist = AppUtils.scaleByDensity(4)
    var supportMoveAnimation = true

    /**
     * Runs only in curve mode with animatedObj present. It logs and returns when the value or
     * animatedObj is missing, and returns silently outside curve mode. workspace, item,
     * animationProvider and ownerLayer are force-unwrapped, so item and setObjWorkspace must have
     * supplied them.
     */
    fun playCurveAnimation() {
        val pvalue = getCurrentValue()
        if(pvalue == null) {
            AppLogger.error(CurveEditorName.name, "current value is null on middle")
            return
        }
        if(!pvalue.isCurve()) {
            return
        }
        if(animatedObj == null) {
            AppLogger.error(CurveEditorName.name, "animate obj is null")
            return
        }
        val pWorkspace = workspace!!
        // animate edit
        val aitem = item!!
        val context = pWorkspace.getActivity()
        // Wraps animatedObj.baseValue together with the item's title, limits, steps, defaults,
        // labels, units and both converters.
        val beze = EditValueViewModel(pWorkspace,
            animatedObj!!.baseValue,
            context.getString(aitem.editTitle),
            aitem.maxValue,
            aitem.minValue,
            aitem.steps,
            aitem.defaults,
            aitem.itemLabels,
            aitem.units,
            aitem.real2Display,
            aitem.display2Real)
        val bezePropItem = ChoiceItem(animatedObj!!.baseValue, aitem.name, beze)
        // The registry holds that single ChoiceItem under the title string, and the layout built
        // around it is pushed onto the settings stack.
        val animationSettingsLayout = CommonAnimationOperateLayout(workspace!!, animationProvider!!, ownerLayer!!,
            AnimatableValueRegistry(ListUtils.asList(bezePropItem), workspace!!, pWorkspace.getActivity().getString(item!!.editTitle)), false)
        workspace!!.getSettings().push(animationSettingsLayout)
    }

    /**
     * Does nothing when there is no value or the value is already constant. It builds a constant
     * object from the current one, passes it to obj.A and highlights the constant container;
     * assigning curAnimataion cancels any highlight still running.
     */
    fun switchToConst() {
        val pValue = getCurrentValue()
        if(pValue == null || pValue.isConst()) {
            return
        }
        val constValue = pValue.createConstWithCurrent()
        obj?.A(constValue)
        curAnimataion = ViewAnimations.animateHighlight(curveFF.constValueContainer)
    }

    /**
     * Same steps for curve mode, highlighting the curve container.
     */
    fun switchToCurve() {
        val pValue = getCurrentValue()
        if(pValue == null || pValue.isCurve()) {
            return
        }
        val curveValue = pValue.createCurveWithCurrent()
        obj?.A(curveValue)
        curAnimataion = ViewAnimations.animateHighlight(curveFF.curveMiddleContainer)
    }

    /**
     * Same steps for random mode.
     */
    fun switchToRandom() {
        val pValue = getCurrentValue()
        if(pValue == null || pValue.isRandom()) {
            return
        }
        val randomValue = pValue.createRandomWithCurrent()
        obj?.A(randomValue)
        // Random mode highlights both containers in one AnimatorSet.
        curAnimataion = ViewAnimations.animateHighlight(curveFF.firstContainer,
            curveFF.secondContainer)
    }

    /**
     * Steps the stored constant array back through prevValue; it returns [0.0] when there is no
     * object.
     */
    fun getPrevValues(diffx: Float): FloatArray {
        val pValue = getCurrentValue()
        if(pValue != null) {
            return prevValue.Func1(pValue.constValue())
        }
        return floatArrayOf(0.0f)
    }

    /**
     * Steps the stored constant array forward through nextValue, with the same [0.0] fallback.
     */
    fun getNextValues(diffx: Float): FloatArray {
        val pValue = getCurrentValue()
        if(pValue != null) {
            return nextValue.Func1(pValue.constValue())
        }
        return floatArrayOf(0.0f)
    }

    /**
     * Cancels the previous AnimatorSet before replacing it; assigning the same instance does
     * nothing.
     */
    var curAnimataion: AnimatorSet? = null
        set(value) {
            if(field != value) {
                field?.cancel()
                field = value
            }
        }

    /**
     * Skips when there is no value, no item, or a value equal to lastUpdated. lastUpdated is
     * stored before branching, so each distinct value is drawn once. The mode is tested as
     * constant, then random, and anything else is treated as curve.
     */
    fun updateValueViews() {
        val pValue = getCurrentValue()
        if(pValue == null || pValue == lastUpdated || item == null) {
            return
        }

        lastUpdated = pValue

        if(pValue.isConst()) {
            uniqueVisibleSelector.restoreVisibility(curveFF.constValueGroup)
            curveFF.planetsSpinner.setSelection(0)
            // Constant mode shows value2str of the constant array in shown units.
            curveFF.constValue.text = item!!.value2str.Func1(toDisplay(pValue.constValue()))
            return
        }
        if(pValue.isRandom()) {
            uniqueVisibleSelector.restoreVisibility(curveFF.randomValueGroup)

            curveFF.firstView.text = item!!.value2str.Func1(toDisplay(pValue.first!!))
            curveFF.secondView.text = item!!.value2str.Func1(toDisplay(pValue.second!!))
            curveFF.planetsSpinner.setSelection(2)

            return
        }
        // Curve mode shows only its group and the spinner position; no value text is written.
        uniqueVisibleSelector.restoreVisibility(curveFF.curveValueGroup)
        curveFF.planetsSpinner.setSelection(1)
        return
    }

    /**
     * Returns when the item has no showNotifyView or there is no value. Otherwise it formats the
     * current constant array and the arrays one step back and one step forward, all in shown
     * units, and passes the three strings to onValueChanged. For example, [0.5] with step [0.1]
     * gives the texts of [0.5], [0.4] and [0.6].
     */
    fun notifyValueChanged() {
        val pValue = getCurrentValue()
        if(item?.showNotifyView == null ||
            pValue == null)
            return
        val curV = item!!.value2str.Func1(toDisplay(pValue.constValue()))!!
        val prev = item!!.value2str.Func1(toDisplay(prevValue.Func1(pValue.constValue())))!!
        val next = item!!.value2str.Func1(toDisplay(nextValue.Func1(pValue.constValue())))!!
        item!!.showNotifyView!!.onValueChanged(curV, prev, next)
    }

    /**
     * The gate for TouchHandler: dragging works only in constant mode with a notify view.
     */
    fun hasConstNotifyView(): Boolean {
        val pValue = getCurrentValue()
        return pValue != null && item != null && pValue.isConst() && item!!.showNotifyView != null
    }

    private val touchListener: TouchHandler = TouchHandler(this)

    /**
     * A view that is not VISIBLE ignores touches and returns false.
     */
    override fun handleTouch(event: MotionEvent?): Boolean {
        return if(visibility == View.VISIBLE) {
            touchListener.onTouch(this, event)
        } else false
    }

    fun getCurrentValue(): UnityValueObject? {
        return if(obj != null) obj!!.w() else null
    }

    /**
     * Only the constant mode exposes a touch view, the constValue text; every other case gives
     * null.
     */
    override val touchView: View? get() {
        val pValue = getCurrentValue()
        if(pValue == null) return null
        if(pValue.isConst()) {
            return curveFF.constValue
        }
        return null
    }

    fun getName(): String {
        return curveFF.nameView.text.toString()
    }

    /**
     * Disposes both tokens and empties the list. After this, tokens are registered again only when
     * obj or animatedObj changes to a different value.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        for (i in runsOnDetach) {
            i.run()
        }
        runsOnDetach.clear()
    }

    fun setName(id: Int) {
        curveFF.nameView.setText(context.getString(id))
    }

    fun setName(str: String) {
        curveFF.nameView.setText(str)
    }

    /**
     * Turns a horizontal drag into one-step changes of the constant value, sending notify updates
     * and ending in one undo entry per drag.
     */
    class TouchHandler(private var editor: FloatArrayUnityValueObjectEditor): View.OnTouchListener {
        private var downX = 0.0f
        /**
         * The anchor for step distance; it moves only when a step fires.
         */
        private var lastX = 0.0f
        private var downY = 0.0f
        private var dragging = false
        private var pressed = false
        /**
         * Whether a notify has already been sent for this press, so the timer and the first move
         * don't both send one.
         */
        private var valueChanging = false
        /**
         * Pending delayed notify; it is cancelled on a qualifying move and on release.
         */
        private var delayTimer: Timer? = null

        /**
         * java.util.Timer runs tasks on its own thread, so the work is posted back through
         * ThreadPools.runOnUiThread.
         */
        class DelayedNotifyTask(private val touchHandler: TouchHandler, private val editor: FloatArrayUnityValueObjectEditor): TimerTask() {
            override fun run() {
                ThreadPools.runOnUiThread { notifyChanged(touchHandler, editor) }
            }

            companion object {
                /**
                 * Cancels and clears the timer, then sends one notify unless one was already sent
                 * for this press.
                 */
                fun notifyChanged(c1: TouchHandler, editor: FloatArrayUnityValueObjectEditor) {
                    c1.delayTimer?.cancel()
                    c1.delayTimer = null
                    if (c1.valueChanging) {
                        return
                    }
                    c1.valueChanging = true
                    editor.notifyValueChanged()
                }
            }
        }

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            // Returning false lets the event go elsewhere when dragging is not available.
            if (!editor.hasConstNotifyView()) {
                return false
            }
            if(v == null || event == null) return false
            val x = event.rawX
            val y = event.rawY
            when(event.action) {
                // Resets the gesture state, cancels any older timer and schedules a notify 100 ms
                // later, so a held press shows the notify view even without movement.
                MotionEvent.ACTION_DOWN -> {
                    pressed = true
                    lastX = x
                    downX = x
                    downY = y
                    dragging = false
                    delayTimer?.cancel()
                    // post value changed callback
                    delayTimer = Timer().apply {
                        valueChanging = false
                        this.schedule(DelayedNotifyTask(this@TouchHandler, editor), 100L)
                    }
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Distance is measured from lastX, not downX, so small moves add up: with a
                    // threshold of 8, three moves of 3 px reach 9 px on the third, fire one step
                    // and reset the anchor.
                    val dx = abs(x - lastX)
                    // sensible move
                    if(dx > editor.sensibleMoveDist) {
                        delayTimer?.cancel()
                        delayTimer = null
                        // On the first qualifying move it sends a notify if the timer has not yet
                        // done so, and onBegin records the object for undo.
                        if(!dragging) {
                            if(!valueChanging) {
                                valueChanging = true
                                editor.notifyValueChanged()
                            }
                            editor.firstOnValueChanged.onBegin()
                            dragging = true
                        }
                        // Direction follows the sign of the movement, and each qualifying event
                        // applies exactly one step. setValue converts the values it receives with
                        // toReal.
                        if(x > lastX) {
                            // next
                            editor.firstOnValueChanged.setValue(editor.toDisplay(editor.getNextValues(dx)))
                        }
                        else {
                            // prev
                            editor.firstOnValueChanged.setValue(editor.toDisplay(editor.getPrevValues(-dx)))
                        }
                        editor.notifyValueChanged()
                        lastX = x
                    }
                    return true
                }
                // Clears the press and the timer, closes the edit with end if a drag happened, and
                // calls onReset on the notify view when there is one.
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_UP -> {
                    pressed = false
                    delayTimer?.cancel()
                    delayTimer = null
                    valueChanging = false
                    if(dragging) {
                        editor.firstOnValueChanged.end()
                        dragging = false
                    }
                    editor.item?.showNotifyView.let {
                        it?.onReset()
                    }
                    return true
                }
                else -> return false
            }
        }
    }

    /**
     * Assigns workspace before obj, so the redraw triggered by the obj setter runs with the
     * workspace already set. item should be assigned earlier, or that redraw returns early.
     */
    internal fun setObjWorkspace(
        workspace: EditorView,
        obj: ObservableProperty<UnityValueObject>,
        animatedObj: FloatArrayAnimatable?,
        ownerLayer: Layer,
        animationProvider: Timeline?
    ) {
        this.workspace = workspace
        this.obj = obj
        this.ownerLayer = ownerLayer
        // The animatable is wrapped with the workspace redo manager; a null input leaves
        // animatedObj null, which disables playCurveAnimation.
        this.animatedObj = if(animatedObj != null) AnimatedObj<FloatArray, FloatArray>(animatedObj, workspace.getRedoManager()) else null
        this.animationProvider = animationProvider
    }
}
