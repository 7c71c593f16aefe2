/*
 * Edits one UnityValueObject held in an ObservableProperty as a constant, a curve or a random
 * value between two values, chosen through a spinner, and shows only the group of views for the
 * current kind. Changes go out through the switchTo methods, the two ValueEditor objects and touch
 * dragging, each of which builds a new value object and passes it to obj. Changes come back
 * through callbacks passed to a() on obj and animatedObj; these call updateSelection, which then
 * calls the subclass's updateUi. The returned tokens are disposed by Runnables queued in
 * runsOnDetach, and onAttachedToWindow registers them again. The ValueEditItem in item supplies
 * per-component steps, limits, unit converters and the notify view that dragging relies on.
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
import app.animation.animatable.FloatArrayAnimatable
import app.calsario.ChoiceItem
import app.async.Disposable
import app.async.Predicate
import app.lottie.Timeline
import app.ui.DebouncedClickListener
import app.ui.PropertyChangeAction
import app.ui.ValueEditor
import app.ui.binding.CurveValueEditorBinding
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.ListUtils
import app.util2.ThreadPools
import app.view3.ViewVisibilityGroup
import fensano.AnimatableValueRegistry
import ui.viewstack.ViewStack
import callbacks.EditorView
import com.airbnb.lottie.manager.UnityValueObject
import app.animation.animatable.BaseAnimatableValue
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.R
import globalregister.TouchEditor
import layout.ae.ui.common_animation.CommonAnimationOperateLayout
import app.editor.valueop.AnimatedObj
import app.editor.valueop.CommonUnityName
import view.animation.ViewAnimations
import java.util.Timer
import java.util.TimerTask

/**
 * Editor for a [UnityValueObject] shown as a constant, a curve or a random value between two values.
 */
abstract class CommonUnityValueObjectEditor @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle:Int = 0):
    FrameLayout(context, attrs, defStyle), TouchEditor {
    /**
     * owner struct object and field
     */
    var obj:ObservableProperty<UnityValueObject>? = null
        set(value) {
            // Only a different property triggers work. The old token is disposed first, so the
            // previous property's callback stops calling updateSelection, and then a callback is
            // registered on the new one.
            if (field != value) {
                objToken?.dispose()
                field = value
                objToken = value?.a { oldObj: UnityValueObject, newObj:UnityValueObject ->
                    updateSelection()
                }
                // Each change appends another Runnable. Each one reads objToken when it runs, so
                // the first disposes the current token and the rest find null and do nothing.
                runsOnDetach += Runnable {
                    objToken?.dispose()
                    objToken = null
                }
                // Refreshes the UI for the new property at once instead of waiting for its first
                // callback.
                updateSelection()
            }
        }
    /**
     * Null after detach until onAttachedToWindow registers the callback again.
     */
    var objToken: Disposable? = null

    /**
     * Used, with ownerLayer and workspace, only when openCurveEditor builds its panel; all three
     * must be non-null by then.
     */
    internal var animationProvider:Timeline? = null
    var ownerLayer:Layer? = null
    var workspace:EditorView? = null
    /**
     * Supplies steps, minValue, maxValue, converters, editTitle and showNotifyView;
     * updateSelection does nothing while this is null.
     */
    var item:FloatArrayUnityValueObjectEditor.ValueEditItem? = null
    /**
     * Handles its token like obj: a different value disposes the old token, registers
     * updateSelection on the new one and queues disposal for detach.
     */
    var animatedObj: AnimatedObj<FloatArray, FloatArray>? = null
        set(value) {
            if (field != value) {
                animatedToken?.dispose()
                field = value
                animatedToken = value?.a { oldValue, newValue ->
                    updateSelection()
                }
                runsOnDetach += Runnable {
                    animatedToken?.dispose()
                    animatedToken = null
                }
                updateSelection()
            }
        }
    var animatedToken: Disposable? = null
    /**
     * Maps a value in real units to one step lower per component, or null when the input or item
     * is null.
     */
    var prevValue:Predicate<FloatArray, FloatArray?>

    /**
     * Returns the current constant moved one step down, or floatArrayOf(0f) when there is no
     * current value. The touch path calls this only after isDraggable has confirmed that item is
     * non-null, so the predicate yields an array.
     */
    fun getPrevDelta(diffx:Float):FloatArray {
        currentValue?.let {
            return prevValue.Func1(it.constValue())!!
        }
        return floatArrayOf(0f)
    }

    var nextValue:Predicate<FloatArray, FloatArray?>

    /**
     * Mirror of getPrevDelta, using nextValue to move one step up.
     */
    fun getNextDelta(diffx:Float):FloatArray {
        currentValue?.let {
            return nextValue.Func1(it.constValue())!!
        }
        return floatArrayOf(0f)
    }


    /**
     * Each component is stepped and then clamped to its own limits, so steps, minValue and
     * maxValue need at least as many entries as the input. Example: a value of 5 with step 1 and
     * range 0..5 gives 4 here, and 6 clamped to 5 in nextValue.
     */
    init {
        prevValue = Predicate<FloatArray, FloatArray?> {
            val item = item
            if (it == null || item == null) {
                null
            } else {
                val result = FloatArray(it.size)
                for (i in it.indices) {
                    result[i] = it[i] - item.steps[i]
                    result[i] = AppUtils.clampFloat(result[i],
                        item.minValue[i],
                        item.maxValue[i])
                }
                result
            }
        }
        nextValue = Predicate<FloatArray, FloatArray?> {
            val item = item
            if (it == null || item == null) {
                null
            } else {
                val result = FloatArray(it.size)
                for (i in it.indices) {
                    result[i] = it[i] + item.steps[i]
                    result[i] = AppUtils.clampFloat(result[i],
                        item.minValue[i],
                        item.maxValue[i])
                }
                result
            }
        }
    }

    val runsOnDetach = ArrayList<Runnable>()

    val curveFF:CurveValueEditorBinding
    val selectTypes:List<String>
    val uniqueVisibleSelector: ViewVisibilityGroup

    /**
     * Handed to the ChoiceItem that openCurveEditor builds.
     */
    abstract val animateEditView: Predicate<ViewStack.Screen, Double>
    abstract fun onConstClicked()
    /**
     * Acts only when the value is not already constant, so the spinner callback that
     * updateSelection causes changes nothing. The new value is built from the current one and
     * passed to obj, whose callback then calls updateSelection. The highlight goes through the
     * curAnimataion setter, which cancels any animation still running.
     */
    fun switchToConst() {
        currentValue?.let {
            if (!it.isConst()) {
                val newValue = it.createConstWithCurrent()
                obj?.A(newValue)
                curAnimataion = ViewAnimations.animateHighlight(curveFF.constValueContainer)
            }
        }
    }
    abstract fun onFirstClicked()
    abstract fun onSecondClicked()
    /**
     * Same pattern as switchToConst; it highlights both value containers.
     */
    fun switchToRandom() {
        currentValue?.let {
            if (!it.isRandom()) {
                val newValue = it.createRandomWithCurrent()
                obj?.A(newValue)
                curAnimataion = ViewAnimations.animateHighlight(curveFF.firstContainer, curveFF.secondContainer)
            }
        }
    }
    /**
     * Same pattern as switchToConst; it highlights the curve container.
     */
    fun switchToCurve() {
        currentValue?.let {
            if (!it.isCurve()) {
                val newValue = it.createCurveWithCurrent()
                obj?.A(newValue)
                curAnimataion = ViewAnimations.animateHighlight(curveFF.curveContainer)
            }
        }
    }
    /**
     * A null value or a missing animatedObj is logged and ignored, and a value that is not a curve
     * returns quietly. Otherwise the animatable base value is wrapped in a ChoiceItem, placed in
     * an AnimatableValueRegistry titled from item.editTitle, and a CommonAnimationOperateLayout is
     * pushed onto the workspace view stack. item, workspace, animationProvider and ownerLayer must
     * all be set, or the !! operators throw.
     */
    open fun openCurveEditor() {
        val obj = currentValue
        if (obj == null) {
            AppLogger.error(CommonUnityName.name, "current value is null on middle")
        } else if (!obj.isCurve()) {
            return
        } else if (this.animatedObj == null) {
            AppLogger.error(CommonUnityName.name, "animate obj is null")
        } else {
            val choice = ChoiceItem(animatedObj!!.baseValue as BaseAnimatableValue<Any?, Any?>, item!!.name,
                animateEditView)
            val livePanel = AnimatableValueRegistry(ListUtils.listOf(choice),
                workspace!!,
                workspace!!.activity.getString(item!!.editTitle))
            val aniMgr = CommonAnimationOperateLayout(workspace!!,
                animationProvider!!,
                ownerLayer!!,
                livePanel,
                false)
            workspace!!.viewStack.push(aniMgr)
        }
    }

    init {
        // Inflated with attachToParent true, so the binding's views become children of this
        // FrameLayout.
        curveFF = CurveValueEditorBinding.inflate(LayoutInflater.from(context), this, true)
        selectTypes = ListUtils.listOf(context.getString(R.string.unity_const_value),
            context.getString(R.string.unity_curve_value),
            context.getString(R.string.unity_random_two))
        // Spinner entries come from planets_array. The listener below assumes const at 0, curve at
        // 1 and random at 2, the same positions updateSelection selects.
        val adapter = ArrayAdapter.createFromResource(
            context,R.array.planets_array, R.layout.spinner_item)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        curveFF!!.planetsSpinner.adapter = adapter

        curveFF!!.planetsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                when(position) {
                    0 -> {
                        this@CommonUnityValueObjectEditor.switchToConst()
                    }
                    1 -> {
                        this@CommonUnityValueObjectEditor.switchToCurve()
                    }
                    2 -> {
                        // random between two values
                        this@CommonUnityValueObjectEditor.switchToRandom()
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }
        // Runs inside the base constructor, before uniqueVisibleSelector is assigned and before
        // any subclass property initializers. Implementations can rely only on curveFF and
        // selectTypes.
        initViews()
        uniqueVisibleSelector = ViewVisibilityGroup()
        uniqueVisibleSelector.addView(curveFF!!.constValueGroup)
        uniqueVisibleSelector.addView(curveFF!!.twoValueGroup)
        uniqueVisibleSelector.addView(curveFF!!.curveValueGroup)
        curveFF!!.constValueContainer.setOnClickListener(DebouncedClickListener({ onConstClicked() }))
        curveFF!!.firstContainer.setOnClickListener(DebouncedClickListener({ onFirstClicked() }))
        curveFF!!.secondContainer.setOnClickListener(DebouncedClickListener({ onSecondClicked() }))
        curveFF!!.curveContainer.setOnClickListener(DebouncedClickListener({ openCurveEditor() }))
        // When the item_name attribute is present it sets the name view, and the TypedArray is
        // recycled afterwards.
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs!!, R.styleable.SlideValueEditor)
            val value = a.getString(R.styleable.SlideValueEditor_item_name)
            value?.let {
                name = it
            }
            a.recycle()
        }
    }

    abstract fun initViews()

    /**
     * Skips work when the value equals the last one handled, or when item is null. lastUpdated is
     * not recorded in the null case, so the first call after item is set still updates. Example: a
     * random value shows twoValueGroup and selects position 2; onItemSelected then calls
     * switchToRandom, which sees the value is already random and does nothing.
     */
    fun updateSelection() {
        currentValue?.let {
            if (it != lastUpdated && item != null) {
                lastUpdated = it
                if (it.isConst()) {
                    uniqueVisibleSelector.restoreVisibility(curveFF.constValueGroup)
                    curveFF.planetsSpinner.setSelection(0)
                } else if (it.isRandom()) {
                    uniqueVisibleSelector.restoreVisibility(curveFF.twoValueGroup)
                    curveFF.planetsSpinner.setSelection(2)
                } else if (it.isCurve()) {
                    uniqueVisibleSelector.restoreVisibility(curveFF.curveValueGroup)
                    curveFF.planetsSpinner.setSelection(1)
                }
                updateUi()
            }
        }

    }

    /**
     * Called only after the visible group and the spinner match the new value.
     */
    abstract fun updateUi()

    var name: String
        get() = curveFF.nameView.text.toString()
        set(value) { curveFF.nameView.setText(value) }

    /**
     * Compared with != in updateSelection, so the equality of UnityValueObject decides whether a
     * refresh happens.
     */
    var lastUpdated: UnityValueObject? = null

    /**
     * Sends three display strings to the notify view: the current constant, one step down and one
     * step up. Each is converted with toPrevValue and then item.value2str. Does nothing without a
     * notify view or a current value.
     */
    fun commitValues() {
        val newValue = currentValue
        val value = item
        if (value?.showNotifyView != null && newValue != null) {
            value.showNotifyView!!.onValueChanged(value.value2str.Func1(toPrevValue(newValue.constValue()))!!,
                value.value2str.Func1(toPrevValue(prevValue.Func1(newValue.constValue())!!))!!,
                value.value2str.Func1(toPrevValue(nextValue.Func1(newValue.constValue())!!))!!)
        }
    }


    /**
     * Assigning a different animator cancels the old one, so only the newest highlight runs.
     */
    var curAnimataion: AnimatorSet? = null
        set(value) {
            if (field != value) {
                field?.cancel()
                field = value
            }
        }

    /**
     * Read again from obj through w() on every access; null when obj is null.
     */
    val currentValue: UnityValueObject?
        get() = obj?.w()

    /**
     * Converts with real2Display, and returns the input unchanged when item or the converter is
     * missing.
     */
    fun toPrevValue(v:FloatArray):FloatArray {
        return item?.real2Display?.Func1(v) ?: v
    }

    /**
     * Reverse of toPrevValue, using display2Real.
     */
    fun toNextValue(v:FloatArray):FloatArray {
        return item?.display2Real?.Func1(v) ?: v
    }

    /**
     * getValue shows the first value in display units. setValue converts back with toNextValue and
     * passes obj a copy with the first value replaced.
     */
    val firstOnValueChanged: ValueEditor<FloatArray> = object : ValueEditor<FloatArray> {

        var beginValue: UnityValueObject? = null

        override fun onBegin() {
            beginValue = obj!!.w()
        }

        override fun getValue(): FloatArray = toPrevValue(obj!!.w()!!.first)
        override fun setValue(value: FloatArray) {
            obj!!.A(obj!!.w()!!.createWithFirstValueUpdate(toNextValue(value)))
        }

        // Adds a PropertyChangeAction to workspace.redoManager only when the value at the end
        // differs from the one captured in onBegin.
        override fun end() {
            if (obj!!.w() != beginValue) {
                workspace!!.redoManager.add(PropertyChangeAction(beginValue, obj!!))
            }
        }
    }
    /**
     * Same as firstOnValueChanged, acting on the second value.
     */
    val secondOnValueChanged: ValueEditor<FloatArray> = object : ValueEditor<FloatArray> {

        var beginValue: UnityValueObject? = null

        override fun onBegin() {
            beginValue = obj!!.w()
        }

        override fun getValue(): FloatArray = toPrevValue(obj!!.w()!!.second)
        override fun setValue(value: FloatArray) {
            obj!!.A(obj!!.w()!!.createWithSecondValueUpdate(toNextValue(value)))
        }

        override fun end() {
            if (obj!!.w() != beginValue) {
                workspace!!.redoManager.add(PropertyChangeAction(beginValue, obj!!))
            }
        }
    }

    abstract override val touchView:View?
    var sensibleMoveDist = AppUtils.scaleByDensity(4)

    var supportMoveAnimation:Boolean = true

    /**
     * Only a constant value with an item and a notify view can be dragged; otherwise TouchHandler
     * declines every event.
     */
    fun isDraggable():Boolean {
        return currentValue?.let { item != null && it.isConst() && item?.showNotifyView != null } ?: false
    }

    /**
     * Turns horizontal drags into step-by-step changes of the first value. A press starts a timer
     * that commits once to show the notify view. The first move beyond sensibleMoveDist cancels
     * that timer, begins an edit session and applies one step.
     */
    class TouchHandler(private val editor: CommonUnityValueObjectEditor): View.OnTouchListener {
        var timer: Timer? = null
        var timerFired = false
        /**
         * The commit is posted through ThreadPools.runOnUiThread rather than run on the Timer's
         * own thread.
         */
        class TimerCommitTask(val handler:TouchHandler, val editor: CommonUnityValueObjectEditor) : TimerTask() {
            companion object {
                /**
                 * The timerFired guard lets the commit happen at most once per press, whether the
                 * timer or the first drag step gets there first.
                 */
                fun fireTimer(handler: TouchHandler, editor: CommonUnityValueObjectEditor) {
                    handler.timer?.cancel()
                    handler.timer = null
                    if (handler.timerFired) {
                        return
                    }
                    handler.timerFired = true
                    editor.commitValues()
                }
            }

            override fun run() {
                ThreadPools.runOnUiThread {
                    fireTimer(handler, editor)
                }
            }

        }
        var pressed = false
        var downX = 0f

        var lastX = 0f
        var downY = 0f
        var dragStarted = false // drag start
        /**
         * Returns false when dragging is not allowed or an argument is null, leaving the event to
         * other handlers. Actions other than down, move, up and cancel also return false.
         */
        override fun onTouch(p0: View?, p1: MotionEvent?): Boolean {
            if (!editor.isDraggable()) {
                return false
            }
            if (p0 == null || p1 == null) {
                return false
            }
            val x = p1.rawX
            val y = p1.rawY
            when (p1.action) {
                MotionEvent.ACTION_DOWN -> {
                    pressed = true
                    lastX = x
                    downX = x
                    downY = y
                    dragStarted = false
                    timer?.cancel()
                    timer = Timer()
                    timerFired = false
                    // Delay in milliseconds before the commit fires if the finger has not moved
                    // far enough.
                    timer!!.schedule(TimerCommitTask(this, editor), 100)
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Measured from lastX, which moves only when a step is applied, so small moves
                    // add up. Example: with a threshold of 4 px, moves of 3 px then 2 px to the
                    // right give one step at 5 px; a single 20 px move also gives just one step.
                    val diffx = Math.abs(x - lastX)
                    if (diffx > editor.sensibleMoveDist) {
                        timer?.cancel()
                        timer = null
                        // On the first step of a drag, commits if the timer has not yet done so,
                        // then calls onBegin so that end can compare against the value from before
                        // the drag.
                        if (!dragStarted) {//slide
                            if (!timerFired) {
                                timerFired = true
                                editor.commitValues()
                            }
                            editor.firstOnValueChanged.onBegin()
                            dragStarted = true
                        }
                        // The delta helpers return real units. toPrevValue turns them into display
                        // units, and setValue converts them back with toNextValue.
                        if (x > lastX) {
                            // slide to right, next
                            editor.firstOnValueChanged.setValue(editor.toPrevValue(editor.getNextDelta(diffx.toFloat())))
                        } else {
                            // slide to left, prev
                            editor.firstOnValueChanged.setValue(editor.toPrevValue(editor.getPrevDelta(-diffx.toFloat())))
                        }
                        // Refreshes the notify view with the new value and its neighbours after
                        // every step.
                        editor.commitValues()
                        lastX = x
                    }
                    return true
                }
                // Ends any drag session, which may record a PropertyChangeAction, and resets the
                // notify view.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    pressed = false
                    timer?.cancel()
                    timer = null
                    timerFired = false
                    if (dragStarted) {
                        editor.firstOnValueChanged.end()
                        dragStarted = false
                    }
                    editor.item?.showNotifyView?.onReset()
                    return true
                }
            }
            return false
        }

    }

    private val touchHandler = TouchHandler(this)

    override fun handleTouch(event: MotionEvent?): Boolean {
        return touchHandler.onTouch(this, event)
    }

    /**
     * Registers again the callbacks that detach disposed, and queues their disposal again. Tokens
     * that still exist are left alone.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (objToken == null && obj != null) {
            objToken = obj?.a { oldObj: UnityValueObject, newObj:UnityValueObject ->
                updateSelection()
            }
            runsOnDetach += Runnable {
                objToken?.dispose()
                objToken = null
            }
        }
        if (animatedToken == null && animatedObj != null) {
            animatedToken = animatedObj?.a { oldValue, newValue ->
                updateSelection()
            }
            runsOnDetach += Runnable {
                animatedToken?.dispose()
                animatedToken = null
            }
        }
        updateSelection()
    }

    /**
     * Runs every queued cleanup and clears the list, so the tokens become null and the next attach
     * registers again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        for (i in runsOnDetach) {
            i.run()
        }
        runsOnDetach.clear()
    }

    fun setName(id:Int) {
        curveFF.nameView.setText(context.getString(id))
    }

    /**
     * workspace is set before animatedObj because its redoManager goes into the new AnimatedObj.
     * Setting obj already runs updateSelection, which does nothing until item is set. A null
     * animatable leaves animatedObj null, and openCurveEditor then logs it and returns.
     */
    internal fun setObjWorkspace(workspace: EditorView,
                        obj: ObservableProperty<UnityValueObject>,
                        animatedObj:FloatArrayAnimatable?,
                        ownerLayer: Layer, animationProvider: Timeline?) {
        this.workspace = workspace
        this.obj = obj
        this.ownerLayer = ownerLayer
        this.animatedObj = animatedObj?.let { AnimatedObj(it, workspace.redoManager) }
        this.animationProvider = animationProvider
    }
}
