/*
 * Shows a labelled value row where the user changes an AEVariable by dragging across it
 * horizontally, taps it to open an editor, and can expand a hidden child panel below it. An
 * EditValueOp supplies the value, formats it, steps it up or down and writes it back through its
 * valueBinding. The value field keeps a copy of the value and refreshes the label whenever that
 * copy changes. Touches go to the nested TouchHandler, which waits 100 ms, or for a move past a
 * pixel threshold, before showing a hint through notifyView, and then wraps a drag in onBegin,
 * repeated setValue calls and end. After setAnimatableItem, a toggle switches taps from the number
 * editor to a layer property editor in the workspace, and cleanupTasks collects disposal work that
 * runs on detach.
 */
package layout.common.valueedit

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.persist.AEVariable
import com.elrirel.R
import app.animation.timeline.clamp
import app.calsario.ChoiceItem
import app.calsario.ChoiceProperty
import app.async.Disposable
import app.async.Supplier2
import app.lottie.LayerInfo
import app.ui.DebouncedClickListener
import app.ui.PropertyChangeAction
import app.ui.binding.SlideValueEditorBinding
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.ListUtils
import app.util2.ThreadPools
import callbacks.EditorView
import globalregister.TouchEditor
import app.callback.ActionCallback
import callback.ResultCallback
import app.editor.valueop.ToggleableView
import app.editor.valueop.EditValueOp
import notify.tag
import view.animation.ViewAnimations
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import kotlin.math.absoluteValue

/**
 * Works both as a view placed in a layout and as a TouchEditor, whose handleTouch lets a host
 * forward events to the same drag handler.
 */
class SlideValueEditor @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), ToggleableView, TouchEditor {

    /**
     * When true, the row re-reads its value whenever the op's observer fires. Turning it on before
     * a valueOp exists leaves the subscription to the valueOp setter.
     */
    var autoMoniterValueChange: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                if (field && valueOp != null) {
                    subscribeValueChanges()
                } else if (!field) {
                    oldValueObj?.dispose()
                    oldValueObj = null
                }
            }
        }

    /**
     * Handle of the current value subscription. It is disposed and set to null when the op
     * changes, when monitoring turns off, or when the view detaches.
     */
    var oldValueObj: Disposable? = null


    /**
     * Swapping the op first clears the old op and drops its subscription. It then reads the new
     * op's current value through valueBinding, so the label updates at once. Setting null keeps
     * the last value and only clears hasValueOp.
     */
    var valueOp: EditValueOp? = null
        set(newValue) {
            if (field != newValue) {
                field?.apply {
                    clear()
                    oldValueObj?.dispose()
                    oldValueObj = null
                }
                field = newValue
                if (newValue != null) {
                    value = newValue.valueBinding.getValue()
                    if (autoMoniterValueChange) {
                        subscribeValueChanges()
                    }
                }
                hasValueOp = newValue != null
            }
        }
    var durationAnimationObj: ObservableProperty<Boolean>? = null
    var keyframeProvider: LayerInfo? = null
    var objFetch: Supplier2<ChoiceItem?>? = null
    var workspace: EditorView? = null
    var onClickHandler: ActionCallback<SlideValueEditor>? = null
    var onHideViewListener: ResultCallback<ToggleableView, Boolean>? = null
    /**
     * Only a value that differs by equals rewrites the label, so setting the same value again does
     * nothing.
     */
    var value: AEVariable? = null
        set(newValue) {
            if (field != newValue) {
                field = newValue
                updateValueText()
            }
        }
    var heightAnimator: Animator? = null

    var name: String
        get() {
            return binding.name.text.toString()
        }
        set(value) {
            binding.name.text = value
        }

    /**
     * True while the hidden panel is open. expand and collapse flip it, and setShown and
     * backContainer clicks read it to choose the direction.
     */
    var downExpend = false
    var canEditAnimation = false
        set(value) {
            if (field != value) {
                field = value
                binding.imageView80.visibility =
                    if (field) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }
        }

    /**
     * Kept only as the selected state of imageView80, so the button itself holds this flag.
     */
    var durationAnimation: Boolean
        get() {
            return binding.imageView80.isSelected
        }
        set(value) {
            binding.imageView80.isSelected = value
        }


    /**
     * INVISIBLE rather than GONE keeps the arrow's space in the row when there is no hidden panel.
     */
    var showDownArrow: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                if (field) {
                    binding.backContainer.visibility = View.VISIBLE
                } else {
                    binding.backContainer.visibility = View.INVISIBLE
                }
            }
        }

    /**
     * Passed through to notifyView.onMove on every drag step.
     */
    var supportMoveAnimation: Boolean = true

    /**
     * Declared above the init block, so Kotlin's top-to-bottom initialisation has the binding
     * ready when init sets the name and runs setupListeners.
     */
    private val binding = SlideValueEditorBinding.inflate(LayoutInflater.from(context), this, true)


    private val cleanupTasks = mutableListOf<Runnable>()
    private var hasValueOp: Boolean = false
    /**
     * Drag distance in pixels is divided by this to get the step speed. A 10 px move gives speed
     * 5.
     */
    val SPEED_BASE_DIFF: Float = 2.0f
    val animationDuration = 300L

    /**
     * One handler instance keeps the drag state across events. It is shared by valueContainer's
     * touch listener and by handleTouch.
     */
    val onTouchListener: View.OnTouchListener = TouchHandler(this@SlideValueEditor)


    // 初始化：设置布局、解析属性、绑定事件
    init {
        binding.value.text = ""
        attrs?.let {
            // Only the item_name attribute is read, and the TypedArray is recycled right after.
            context.obtainStyledAttributes(it, R.styleable.SlideValueEditor).apply {
                getString(R.styleable.SlideValueEditor_item_name)?.let { text -> name = text }
                recycle()
            }
        }
        setupListeners()
    }

    /**
     * Horizontal distance in pixels a finger must travel since the last applied step before a move
     * counts. Without an op, it falls back to 4 dp scaled by density.
     */
    private val moveSensibleMove: Int
        get() {
            return valueOp?.getFloatWidth() ?: AppUtils.scaleByDensity(4)
        }

    // 判断是否可拖动：非动画编辑状态、值操作存在、值非空且非字符串类型
    private val isAnimatable: Boolean
        get() {
            // Drags are refused while the animation toggle is on, when there is no op or no value,
            // and for string values. onTouch then returns false and leaves the event unconsumed.
            val current = value
            return !durationAnimation && hasValueOp && current != null && !current.isString()
        }

    override val touchView: View
        get() = binding.value

    // 左拖：数值递增
    fun moveValueLeft(speed: Float) {
        // Assigns the result of incrementValue, which also refreshes the label. value must be
        // non-null, which onTouch's isAnimatable check ensures.
        value = valueOp?.incrementValue(value!!, speed)
    }

    // 刷新数值：从节点同步新值
    fun refreshValue() {
        // When no op is set, the safe calls leave value null, which clears the label.
        value = valueOp?.valueBinding?.getValue()
    }

    // 更新文本：值存在则格式化，否则清空
    fun updateValueText() {
        val s = value?.let { valueOp?.formatValue(it) } ?: ""
        binding.value.text = s
    }

    // 订阅变化：销毁旧订阅后建立新监听，监听值变化就刷新
    fun subscribeValueChanges() {
        // The previous handle is disposed before a new one is stored, so repeated calls replace
        // the subscription rather than stacking it.
        oldValueObj?.dispose()
        oldValueObj = null
        valueOp?.getValueObserver<Any>()?.let { observable ->
            oldValueObj = observable.a { _, _ ->
                refreshValue()
            }
        }
        // Disposal is also queued so that onDetachedFromWindow releases the handle.
        cleanupTasks.add {
            oldValueObj?.dispose(); oldValueObj = null
        }

    }

    override fun setShown(show: Boolean) {
        // Acts only when a hidden panel exists, and clicks backContainer only when the requested
        // state differs from downExpend. The click listener does the actual toggling.
        if (this.showDownArrow) {
            if (show && !downExpend) {
                binding.backContainer.performClick()
            } else if (!show && downExpend) {
                binding.backContainer.performClick()
            }
        }
    }

    override fun handleTouch(ev: MotionEvent?): Boolean {
        // Rows that are not visible ignore forwarded touches and report them as unhandled.
        return if (this.visibility == View.VISIBLE) {
            onTouchListener.onTouch(this, ev)
        } else {
            false
        }
    }

    override fun isExpanded(): Boolean {
        return downExpend
    }

    // 右拖：数值递减（等价左拖反向）
    fun moveValueRight(speed: Float) {
        // Mirrors moveValueLeft with decrementValue. onDragRight calls it when the finger moves to
        // the right.
        value = valueOp?.decrementValue(value!!, speed)
    }

    fun collapse() {
        if (downExpend) {
            this.downExpend = false
            // The arrow turns to -90 degrees when closed and back to 0 in expand. Any running
            // height animation is cancelled before the new one replaces it.
            binding.imageView78.animate().setDuration(animationDuration).rotation(-90f).start()
            heightAnimator?.cancel()
            heightAnimator = ViewAnimations.collapseView(
                binding.hideContentContainer,
                animationDuration
            )
            heightAnimator!!.start()
            // The listener is told false right after the animation starts, not when it ends.
            onHideViewListener?.onResult(this, false)
        }
    }

    // 断开清理：取消动画、释放值操作并执行清理任务
    override fun onDetachedFromWindow() {
        // Setting valueOp to null runs its setter, which clears the op and disposes the
        // subscription. The queued tasks run afterwards, and the list is emptied so they cannot
        // run twice.
        super.onDetachedFromWindow()
        heightAnimator?.cancel()
        heightAnimator = null
        onHideViewListener = null
        valueOp = null
        cleanupTasks.forEach { it.run() }
        cleanupTasks.clear()
    }

    fun expand() {
        if (!downExpend) {
            this.downExpend = true
            binding.imageView78.animate().setDuration(animationDuration).rotation(0f).start()
            heightAnimator?.cancel()
            heightAnimator = ViewAnimations.expandView(
                binding.hideContentContainer,
                animationDuration
            )
            heightAnimator!!.start()
            // The listener receives true right after the expand animation starts.
            onHideViewListener?.onResult(this, true)
        }
    }

    // 绑定事件：触摸、点击、展开收起
    fun setupListeners() {
        // 绑定触摸回调
        binding.valueContainer.setOnTouchListener(onTouchListener)
        binding.imageView74.setOnClickListener(DebouncedClickListener {
            handleValueClick()
        })
        binding.backContainer.setOnClickListener(DebouncedClickListener {
            if (!downExpend) expand() else collapse()
        })
        // The animation toggle starts hidden. Only canEditAnimation becoming true, through
        // setAnimatableItem, shows it.
        binding.imageView80.visibility = View.GONE
        binding.imageView80.setOnClickListener(DebouncedClickListener { toggleDurationAnimation() })
    }

    /**
     * Stores the collaborators that toggleDurationAnimation and showValueEditor later dereference
     * with !!. Those paths need this call first.
     */
    fun setAnimatableItem(
        workspace: EditorView,
        keyframeProvider: LayerInfo,
        duringEditAnimation: ObservableProperty<Boolean>,
        objFetch: Supplier2<ChoiceItem?>
    ) {
        this.keyframeProvider = keyframeProvider
        this.objFetch = objFetch
        this.workspace = workspace
        this.canEditAnimation = true
        durationAnimationObj = duringEditAnimation
        // The callback copies each newValue into durationAnimation, so outside changes to the
        // property update the toggle. The returned handle is disposed on detach through
        // cleanupTasks.
        val observe = duringEditAnimation.a { oldValue: Boolean?, newValue: Boolean? ->
            this.durationAnimation = newValue!!
        }
        cleanupTasks.add {
            observe?.dispose()
        }
        // The toggle's starting state is taken from w() on the property.
        durationAnimation = duringEditAnimation.w()!!
    }

    fun setHideView(view: View) {
        // Replaces any earlier hidden child, so the container holds at most one view, and shows
        // the arrow.
        this.showDownArrow = true
        binding.hideContentContainer.removeAllViews()
        binding.hideContentContainer.addView(view)
    }

    fun handleValueClick() {
        // 点击事件分发：有自定义则执行，否则弹编辑器
        if (onClickHandler != null) {
            onClickHandler!!.doAction(this@SlideValueEditor)
        } else {
            showValueEditor()
        }
    }

    fun toggleDurationAnimation() {
        // Both are set only by setAnimatableItem. Without them, the toggle logs an error and
        // changes nothing.
        if (workspace == null || objFetch == null) {
            AppLogger.error(
                tag(),
                "workspace or animateItem is null"
            )
            return
        }
        val oldValue = durationAnimation
        durationAnimation = !oldValue
        // The new state is pushed to the shared property. The old value and the property are added
        // to the workspace's redoManager as a PropertyChangeAction, and nothing is recorded when
        // there is no property.
        durationAnimationObj?.A(!oldValue)
        if (durationAnimationObj != null) workspace!!.redoManager.add(
            PropertyChangeAction<Boolean>(oldValue, durationAnimationObj!!)
        )
    }

    fun onDragLeft(diffx: Float) {
        // absoluteValue makes the sign irrelevant. onTouch passes -diffX here, and -8 px still
        // gives speed 4.
        moveValueLeft((diffx / SPEED_BASE_DIFF).absoluteValue)
    }

    fun onDragRight(diffx: Float) {
        moveValueRight((diffx / SPEED_BASE_DIFF).absoluteValue)
    }

    // 动画编辑状态下打开图层属性编辑，否则弹出数值编辑框
    fun showValueEditor() {
        // With the toggle on, a tap opens a ChoiceProperty for this row's name and the single
        // fetched item, bound to the layer in the workspace, instead of the number editor.
        if (durationAnimation) {
            val item = objFetch!!.get()
            val layer = keyframeProvider!!.getLayer()
            if (layer !is Layer) {
                TODO("impl common editor")
            }
            workspace!!.bindLayerView(
                ChoiceProperty(name, ListUtils.listOf(item!!), layer, workspace!!),
                layer
            )
            return
        }
        if (value != null) {
            // The edited variable is shown first, then written through valueBinding inside an
            // onBegin and end pair, the same bracket a drag uses.
            valueOp?.openEditor(context, value!!) { variable ->
                value = variable
                valueOp!!.valueBinding.onBegin()
                valueOp!!.valueBinding.setValue(value!!)
                valueOp!!.valueBinding.end()
            }
        }
    }

    private class TouchHandler(private val editor: SlideValueEditor) : View.OnTouchListener {
        /**
         * Per-gesture state. lastX is the x of the last applied step, dragStarted marks that
         * onBegin was called, and dragging marks that the start hint was sent.
         */
        private var pressed = false
        private var lastX = 0f
        private var downX = 0f
        private var downY = 0f
        private var dragStarted = false
        private var timer: Timer? = null
        private var dragging: Boolean = false

        internal class DelayedCommitTask(
            private val handler: TouchHandler,
            private val editor: SlideValueEditor
        ) : TimerTask() {
            override fun run() {
                ThreadPools.runOnUiThread(Runnable {
                    // The timer has fired, so it is cancelled and the handle is dropped. A later
                    // ACTION_DOWN then starts a fresh Timer.
                    handler.timer?.cancel()
                    handler.timer = null
                    if (!handler.dragging) {
                        handler.dragging = true
                        if (editor.value != null && editor.valueOp != null) {
                            val displayStr = editor.valueOp!!.formatLabel(editor.value!!)
                            val leftStr =
                                editor.valueOp!!.formatLabel(editor.valueOp!!.incrementValue(editor.value!!, 1.0f))
                            val rightStr =
                                editor.valueOp!!.formatLabel(editor.valueOp!!.decrementValue(editor.value!!, 1.0f))
                            editor.valueOp?.notifyView?.onValueChanged(
                                displayStr, leftStr, rightStr
                            )
                        } else {
                            editor.valueOp?.notifyView?.onValueChanged("", "", "")
                        }
                    }
                })
            }
        }

        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            // Returning false lets a non-draggable row pass the gesture on.
            if (!editor.isAnimatable) return false
            if (view == null || event == null) return false
            // Raw screen coordinates keep the measured distance independent of the view moving
            // under the finger.
            val currentX = event.rawX
            val currentY = event.rawY
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    pressed = true
                    lastX = currentX
                    downX = currentX
                    downY = currentY
                    dragStarted = false
                    timer?.cancel()
                    // Each press gets a fresh Timer. If 100 ms pass with no move past the
                    // threshold, the delayed task shows the value hint on the UI thread.
                    timer = Timer()
                    dragging = false
                    timer!!.schedule(
                        DelayedCommitTask(this, editor),
                        100
                    )

                    // Consuming ACTION_DOWN makes the later move and up events arrive here.
                    return true
                }

                MotionEvent.ACTION_MOVE -> {
                    // lastX only advances when a step is applied, so small moves add up. With a 4
                    // px threshold, two 3 px moves give no step and then one step with diffX 6.
                    val diffX = abs(currentX - lastX)
                    if (diffX > editor.moveSensibleMove) {
                        // 用户开始拖动，取消延迟提示
                        timer?.cancel()
                        timer = null
                        if (!dragStarted) {
                            // Sends the same start hint as DelayedCommitTask unless the timer
                            // already did, so the hint is sent once per gesture.
                            if (!dragging) {
                                dragging = true
                                if (editor.value != null && editor.valueOp != null) {
                                    val displayStr = editor.valueOp!!.formatLabel(editor.value!!)
                                    val leftStr =
                                        editor.valueOp!!.formatLabel(editor.valueOp!!.incrementValue(editor.value!!, 1.0f))
                                    val rightStr =
                                        editor.valueOp!!.formatLabel(editor.valueOp!!.decrementValue(editor.value!!, 1.0f))
                                    editor.valueOp?.notifyView?.onValueChanged(
                                        displayStr, leftStr, rightStr
                                    )
                                } else {
                                    editor.valueOp?.notifyView?.onValueChanged("", "", "")
                                }
                            }
                            // onBegin runs once per gesture, on the first step. ACTION_UP or
                            // ACTION_CANCEL later calls end only if this happened.
                            editor.valueOp?.valueBinding?.onBegin()

                            dragStarted = true
                        }


                        // Moving right calls onDragRight and moving left calls onDragLeft, each
                        // with a speed of diffX / 2.
                        if (currentX > lastX) {
                            editor.onDragRight(diffX)
                        } else {
                            editor.onDragLeft(-diffX)
                        }
                        if (editor.value != null && editor.valueOp != null) {
                            val direction = if (currentX > lastX) 1.0f else -1.0f
                            val displayStr = editor.valueOp!!.formatLabel(editor.value!!)
                            val leftStr =
                                editor.valueOp!!.formatLabel(editor.valueOp!!.incrementValue(editor.value!!, 1.0f))
                            val rightStr =
                                editor.valueOp!!.formatLabel(editor.valueOp!!.decrementValue(editor.value!!, 1.0f))
                            // The ratio is this step's distance over the threshold, signed by
                            // direction and passed through clamp. For example, a 6 px move to the
                            // right with a 4 px threshold gives 1.5 before clamping.
                            val ratio = direction * (diffX / editor.moveSensibleMove).clamp()

                            // 通知拖拽提示
                            editor.valueOp?.notifyView?.onMove(
                                editor.supportMoveAnimation, ratio,
                                displayStr, leftStr, rightStr
                            )
                            // Each step writes the new value through valueBinding, between the
                            // onBegin above and the end on release.
                            editor.valueOp!!.valueBinding.setValue(editor.value!!)
                        }
                        lastX = currentX
                    }

                    return true
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    pressed = false
                    // 取消延迟提示
                    timer?.cancel()
                    timer = null
                    dragging = false
                    // end is paired only with an earlier onBegin, so a tap without a qualifying
                    // move skips it.
                    if (dragStarted) {
                        editor.valueOp?.valueBinding?.end()
                        dragStarted = false
                    }


                    // The hint is reset on every release, whether or not a drag happened.
                    editor.valueOp?.notifyView?.onReset()
                    return true
                }

                else -> return false
            }
        }
    }

    override fun setOnHideViewVisibleListener(listener: ResultCallback<ToggleableView, Boolean>?) {
        onHideViewListener = listener
    }

    /**
     * Sets only the label and leaves value unchanged. The next value change or updateValueText
     * call overwrites this text.
     */
    fun setValueText(s: String) {
        binding.value.text = s
    }

    /**
     * Resolves a string resource for the name label.
     */
    fun setName(strRes: Int) {
        binding.name.text = this.context.getString(strRes)
    }

}
