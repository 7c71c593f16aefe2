/*
 * Builds a keyframe editing screen for a layer's text animation tracks: a list of track names
 * beside a list of keyframe rows, under a zoomable ruler, a draggable seek bar and a dashed line
 * that marks the current time. Scrolling, dragging, the zoom buttons, the duration dialog and
 * keyframe selection all convert between comp, edit, layer and frame time through the Timeline
 * editorProvider. Most of these paths end in updateTimeDisplay, which sets the edit time and
 * places the thumb and the time text. Keyframe toggles, moves and deletions go through the layer
 * and are added to the workspace undo manager. setActive refreshes the ruler and, on first add,
 * registers a composition-time observer. onDestroy removes that observer, the optional play
 * listener and the track bindings made in initData.
 */
package layout.ae.ui.common_animation

import analytics.NotificationCenter
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fensano.tag as fensaNoTag
import fensano.KeyframeListUndoAction
import fensano.KeyframeSnapshotAction
import fensano.ValueChangeAction
import app.analytics.LayerFeatureTracker
import app.calsario.TextAnimationSource
import app.animation.animatable.AnimatableValue
import app.animation.animatable.BaseAnimatableValue
import app.async.HideListener
import app.config.MakerHub
import app.editor.DurationDialog
import app.keyframe.KeyframeBuilder
import app.lottie.Timeline
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.BitmapUtils
import app.util2.ThreadPools
import animation.AnimatableBinder
import animation.KeyframeUndoAction
import animation.UpdateHandler
import callbacks.EditorView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.value.Keyframe
import com.elrirel.R
import com.elrirel.utils.undos.MyUndoManager
import com.elrirel.utils.undos.ViewBaseImpl
import app.callback.ActionCallback
import layout.ae.ui.EditOperateItemLayout
import layout.ae.ui.animationassistlayout.EditKeyFrameMenuLayout
import layout.ae.ui.view.KeyFrameItemView
import layout.ae.ui.view.MyLineSeekBar
import layout.ae.ui.view.MyOverScrollerView
import layout.ae.ui.view.MyVideoSeekBar
import layout.ae.ui.view.RulerView
import layout.ae.ui.view.TimeLineHost
import layout.common.scrollview.ObservableLinearLayout
import ui.viewstack.ViewStack

/**
 * Constructor arguments are copied into fields in init. The workspace also supplies the activity,
 * the root ViewStack the screen pushes editors onto, and the undo manager.
 */
class CommonAnimationOperateLayout(
    workspace: EditorView,
    editorProvider: Timeline,
    mLayer: Layer,
    mOperateModel: TextAnimationSource,
    moveSeekbarOnPreview: Boolean
) : ViewBaseImpl(workspace.currentActivity), ViewStack.CacheableScreen, TimeLineHost {
    lateinit var over_scroller_view // 可以根据滑动的距离，判断虚线的位置从而改变视频的currenttime
            : MyOverScrollerView
    lateinit var rulerView // 数字尺
            : RulerView
    lateinit var cur_time // 时间指示器
            : TextView
    lateinit var operateNameAdapter // 显示图层对应的属性
            : KeyframeBuilder
    lateinit var keyFrameAdapter // 显示关键帧
            : KeyFrameAdapter
    lateinit var operate_name_list // 属性名称列表
            : RecyclerView
    lateinit var key_frame_list // 属性关键帧列表
            : RecyclerView
    lateinit var add_bt // 扩大
            : ImageView
    lateinit var reduce_bt // 缩小
            : ImageView
    lateinit var videoSeekBar // seekbar
            : MyVideoSeekBar
    lateinit var lineSeekBar // seekbar 虚线
            : MyLineSeekBar
    /**
     * Re-entrancy guard for setTime. It is set while an update runs, so a nested call made during
     * that update returns at once.
     */
    var durSetTime = false
    /**
     * Maps between a 0..1 rate and a time span of totalDuration. With totalDuration 10, rate 0.25
     * becomes 2.5 and edit time 2.5 becomes 0.25. Because totalDuration is a getter, the mapping
     * follows the current timeline.
     */
    val rateConvert: KeyFrameAdapter.RateConverter = object : KeyFrameAdapter.RateConverter {
        override fun convertRate(rate: Double): Double {
            return rate * totalDuration
        }

        override fun convertEditTime(editTime: Double): Double {
            return editTime / totalDuration
        }
    }

    fun updateSeekBarPos(curtime: Double, oldseekbarpos: Int) {
    }

    /**
     * Each scroll or seek-bar drag first removes this runnable and then reposts it with a 100 ms
     * delay, so a burst of moves leaves at most one pending run.
     */
    var rescrollIfNeed = Runnable { updateSeekBarPos(editorProvider.getCurrentTime(), seekBarPos) }
    /**
     * Handles taps on a track name row. implement 0 toggles keyframing at the current time; any
     * other value opens the value editor for that track at the same time.
     */
    val onClickEditBtListener: KeyframeBuilder.OperateNameListener = object : KeyframeBuilder.OperateNameListener {
        override fun onOperate(implement: Int, name: String, isAnimated: Boolean) {
            val curTime = editorProvider.getCurrentTime()
            // The current time is converted to edit time, and both toggling and value lookup use
            // that edit time.
            val keyframeTime = editorProvider.toEditTime(curTime)
            AppLogger.error(
                fensaNoTag, "edit time:%f,keyframe time:" + keyframeTime,
                curTime
            )
            when (implement) {
                0 -> {
                    // A name that findTrack cannot resolve is logged and ignored, so no undo entry
                    // is added.
                    val animObj = getAnimatedValue(name)
                    if (animObj == null) {
                        AppLogger.error(
                            fensaNoTag,
                            "failed to get animated obj on set state:$name"
                        )
                        return
                    }
                    // 是否已经是关键帧了
                    val wasAnimated = animObj.isAnimating()
                    // The undo action is added before the toggle and holds the state from before
                    // it, together with the edit time and the track.
                    undoManager.add(KeyframeUndoAction(wasAnimated, keyframeTime, animObj))
                    animObj.setAnimated(!wasAnimated, keyframeTime, 1)
                    return
                }

                else -> {
                    // A null value means there is nothing to edit at that time, so neither a push
                    // nor a preview stop happens.
                    val value = operateModel.getValueAt(name, keyframeTime)
                    if (value == null) {
                        return
                    }
                    viewStack.push(value)
                    NotificationCenter.postNotification("AnimationStopPreview", null)
                }
            }
        }
    }
    /**
     * Created in initData around an OperateModelObserver. onDestroy unbinds it and sets it back to
     * null.
     */
    var stateObserver: AnimatableBinder? = null

    /**
     * 每当时间更新时，更新seekbar刻度，偏移量
     *
     * @param time
     */
    fun setTime(time: Double) {
        // Clamps to the range [inPoint, duration] before display. With inPoint 1 and duration 8, a
        // time of 9.5 shows as 8 and a time of 0.3 shows as 1.
        var time = time
        if (durSetTime) {
            return
        }
        durSetTime = true
        // try/finally clears the guard even if updateTimeDisplay throws; otherwise every later
        // setTime call would be ignored.
        try {
            if (time < editorProvider.getInPoint()) {
                time = editorProvider.getInPoint()
            }
            val duration = editorProvider.getDuration()
            if (time >= duration) {
                time = duration
            }
            updateTimeDisplay(time)
        } finally {
            durSetTime = false
        }
    }

    /**
     * Of the three callbacks, only c does work. It hands the time to setTime on the UI thread
     * through ThreadPools.runOnUiThread.
     */
    val onFrameChange: LottieComposition.n_2 = object : LottieComposition.n_2 {
        override fun a(time: Double) {}
        override fun b(time: Double) {}
        override fun c(time: Double) {
            ThreadPools.runOnUiThread(Runnable { setTime(time) })
        }
    }
    /**
     * lazy creates one instance, so addStateListener and removeStateListener add and remove the
     * same object. While the composition plays, the frame listener is attached and follows
     * playback; when playback stops, it is detached.
     */
    var stateChange: Lazy<LottieComposition.m_2> = lazy {
        LottieComposition.m_2 { composition: LottieComposition ->
            if (composition.isPlaying()) {
                layer.getComposition().addFrameListener(onFrameChange)
            } else {
                layer.getComposition().removeFrameListener(onFrameChange)
            }
        }
    }

    /**
     * Inflates the layout into this view and binds the child views. It then wires the seek bars,
     * lists, listeners and keyframe adapter, and defers data loading until after construction.
     */
    private fun initViews() {
        View.inflate(context, R.layout.video_editor_animation_operate_view, this)
        bringToFront()
        findViewById<ImageView>(R.id.animation_back_bt).setOnClickListener {
            viewStack.popUntil(this@CommonAnimationOperateLayout)
        }
        cur_time = findViewById(R.id.cur_time)
        videoSeekBar = findViewById(R.id.seekBar)
        over_scroller_view = findViewById(R.id.over_scroller_view)
        rulerView = findViewById(R.id.ruler_view)
        reduce_bt = findViewById(R.id.reduce_bt)
        add_bt = findViewById(R.id.add_bt)
        lineSeekBar = findViewById(R.id.lineseekbar)
        // The thumb cannot be placed left of the ruler's left offset. Its minimum offset matches
        // the point where the ruler starts.
        videoSeekBar.setMinThumbOffset(rulerView.leftOffset)
        lineSeekBar.setOnLeftAndRightButtonListener(object : MyLineSeekBar.LineSeekBarListener {
            override fun onLeftButtonClick() {
                // Left button: the current time is passed through toLayerOffset. The result drives
                // both the thumb display and the provider's edit time.
                val time = editorProvider.toLayerOffset(editorProvider.getCurrentTime())
                updateTimeDisplay(time)
                editorProvider.setEditTime(time)
            }

            override fun onRightButtonClick() {
                // Right button: same as the left button but through fromLayerOffset, with results
                // below zero clamped to 0.
                var time = editorProvider.fromLayerOffset(editorProvider.getCurrentTime())
                // 不允许跳到0之前
                if (time < 0.0) {
                    time = 0.0
                }
                updateTimeDisplay(time)
                editorProvider.setEditTime(time)
            }
        })
        operate_name_list = findViewById(R.id.operate_name_list)
        // Keeps the name list drawn above its siblings, including the keyframe list it scrolls
        // with.
        operate_name_list.bringToFront()
        key_frame_list = findViewById(R.id.key_frame_list)
        val nameManager = LinearLayoutManager(context)
        nameManager.orientation = LinearLayoutManager.VERTICAL
        operate_name_list.layoutManager = nameManager
        val keyFrameManager = LinearLayoutManager(context)
        keyFrameManager.orientation = LinearLayoutManager.VERTICAL
        key_frame_list.layoutManager = keyFrameManager
        // Built from the model's text names. initData sets the same names again once the ruler has
        // been sized.
        operateNameAdapter = KeyframeBuilder(context, operateModel.textNames)
        operate_name_list.adapter = operateNameAdapter
        // The play listener is attached only in this mode. onDestroy checks the same flag before
        // removing it.
        if (moveSeekbarOnPreview) {
            addStateListener()
        }
        initListeners()
        initKeyFrameAdapter()
        // post defers initData until after the constructor returns. By then init has assigned
        // extraDuration and undoManager, which refreshRuler and totalDuration read.
        post { initData() }
    }

    /**
     * Wires the zoom buttons, seek-bar drag and edge auto-scroll, the ruler scroll, the time text
     * tap, and the paired vertical scrolling of the two lists.
     */
    fun initListeners() {
        reduce_bt.setOnClickListener(View.OnClickListener {
            // The thumb position is captured before the zoom changes the ruler. It is then passed
            // with the new time to updateSeekBarPos.
            val seekbarpos = seekBarPos
            // Zoom out. With padding scale 1, the padding goes to 2. The indicate range is
            // multiplied by 10, stepped up by nextTimeStep, then divided by 10. With padding scale
            // 2, only the padding returns to 1. Range 1 means frame level, so leaving it also
            // resets the ruler bounds to inPoint..duration + extraDuration.
            if (rulerView.getmPaddingScale() == 1) {
                val getmIndicateRange = rulerView.getmIndicateRange()
                if (getmIndicateRange == 1) {
                    rulerView.setmBeginRange(editorProvider.getInPoint())
                    rulerView.setmEndRange(editorProvider.getDuration() + extraDuration)
                    val next = EditOperateItemLayout.nextTimeStep(getmIndicateRange * 10)
                    rulerView.setmIndicateRange(next / 10)
                    rulerView.setmPaddingScale(2)
                } else {
                    rulerView.setmIndicateRange(
                        EditOperateItemLayout.nextTimeStep(getmIndicateRange * 10) / 10
                    )
                    rulerView.setmPaddingScale(2)
                }
            } else {
                rulerView.setmPaddingScale(1)
            }
            // After a zoom, the scroll limit becomes the ruler's new inner width. A scroll beyond
            // it is pulled back while scrollChangeTime is false, so the scroll listener does not
            // treat the jump as user input.
            over_scroller_view.setmMaximumScroll(rulerView.getmInnerWidth())
            val scrollX = over_scroller_view.scrollX
            if (scrollX > over_scroller_view.maximumScroll) {
                scrollChangeTime = false
                over_scroller_view.scrollTo(rulerView.getmInnerWidth(), 0)
                scrollChangeTime = true
            }
            // The keyframe list and its adapter are given the ruler's inner width so keyframe rows
            // line up with the ruler ticks.
            val params = key_frame_list.getLayoutParams() as LinearLayout.LayoutParams
            params.width = rulerView.getmInnerWidth()
            key_frame_list.setLayoutParams(params)
            keyFrameAdapter.setViewWidth(rulerView.getmInnerWidth())

            // 重新获取一遍当前游标,然后更新之
            val curtime = editorProvider.getCurrentTime()
            updateTimeDisplay(curtime)
            updateSeekBarPos(curtime, seekbarpos)
        })
        // Zoom in, the reverse of zoom out. At padding scale 1 it only moves to padding 2, and it
        // does nothing when the range is already 1. At padding scale 2 it steps the range down
        // through previousTimeStep and returns to padding 1.
        add_bt.setOnClickListener(View.OnClickListener {
            val seekbarpos = seekBarPos
            if (rulerView.getmPaddingScale() == 1) {
                if (rulerView.getmIndicateRange() == 1) {
                    return@OnClickListener
                } else {
                    // 最小的预览尺度
                    rulerView.setmPaddingScale(2)
                }
            } else {
                val currentRange = rulerView.getmIndicateRange() * 10
                val previousTimeStep =
                    EditOperateItemLayout.previousTimeStep(currentRange)
                // When previousTimeStep returns its input, no smaller step exists, so the ruler
                // switches to frame level. The begin and end bounds are divided by the stretch.
                // With inPoint 2, duration 10, extraDuration 2 and stretch 2, the ruler spans 1 to
                // 6.
                if (previousTimeStep == currentRange) { // 此时已经无法再变大了
                    rulerView.setmIndicateRange(1)
                    rulerView.setmBeginRange(editorProvider.getInPoint() / editorProvider.getStretch())
                    rulerView.setmEndRange((editorProvider.getDuration() + extraDuration) / editorProvider.getStretch())
                    rulerView.setmPaddingScale(1)
                } else {
                    rulerView.setmIndicateRange(previousTimeStep / 10)
                    rulerView.setmPaddingScale(1)
                }
            }
            over_scroller_view.setmMaximumScroll(rulerView.getmInnerWidth())
            val params = key_frame_list.getLayoutParams() as LinearLayout.LayoutParams
            params.width = rulerView.getmInnerWidth()
            key_frame_list.setLayoutParams(params)
            keyFrameAdapter.setViewWidth(rulerView.getmInnerWidth())
            val curtime = editorProvider.getCurrentTime()
            updateTimeDisplay(curtime)
            updateSeekBarPos(curtime, seekbarpos)
        })
        // Moves that are not drags go to onProgressSet. A drag stops preview and moves the dashed
        // line to the same proportion. The time under the line is converted to layer time and
        // applied, and the delayed rescroll is rescheduled.
        videoSeekBar.setListener(object : MyVideoSeekBar.VideoSeekListener {
            override fun onProgressChanged(proportion: Float, isDragging: Boolean) {
                if (!isDragging) {
                    onProgressSet(proportion, true)
                    return
                }
                NotificationCenter.postNotification("AnimationStopPreview", null)
                lineSeekBar.setProgress(proportion)
                val curTime = lineTime
                val modCurTime = editorProvider.toLayerTime(curTime)
                applyTime(modCurTime)
                // 每当滑动seekbar后，还原其位置
                ThreadPools.removeCallbacks(rescrollIfNeed)
                ThreadPools.postDelayed(
                    rescrollIfNeed,
                    100
                )
            }

            override fun onDragStart() {}
            override fun onDragEnd(progress: Float) {}
            // Moves the dashed line to the proportion. When the change comes from the user, it
            // also applies the time under the line and reports the current time to the given
            // listener.
            fun onProgressSet(proportion: Float, fromuser: Boolean) {
                // 判断是否随着虚线走
                lineSeekBar.setProgress(proportion)
                if (fromuser) {
                    // 判断是否随着虚线走
                    lineSeekBar.setProgress(proportion)
                    applyTime(editorProvider.toLayerTime(lineTime))
                    setiMyVideoSeekBarChange(timeChangeListener)
                }
            }
        })
        // When the thumb hits either edge, the ruler content auto-scrolls by 5 dp per step,
        // forward at the max edge and backward at the min edge. It stops when the touch ends.
        videoSeekBar.setmOnOnTouchEndListener(object : MyVideoSeekBar.VideoTouchListener {
            override fun onMaxReached() {
                // 滚动条向前方滚动
                over_scroller_view.startAutoScroll(
                    AppUtils.dpToPxWithContext(
                        5,
                        context
                    )
                )
            }

            override fun onMinReached() {
                // 滚动条向后方滚动
                over_scroller_view.startAutoScroll(
                    -AppUtils.dpToPxWithContext(
                        5,
                        context
                    )
                )
            }

            override fun onStop() {
                // 滚动条停止滚动
                over_scroller_view.stopAutoScroll(true)
            }
        })
        // Programmatic scrolls in updateTimeDisplay and the zoom handlers clear scrollChangeTime
        // first, so this block reacts only to other scrolls. It changes only the time text, not
        // the edit time.
        over_scroller_view.setScrollViewListener { scrollView: ObservableLinearLayout?, x: Int, y: Int, oldx: Int, oldy: Int ->
            // 仅在滑动引起时停止预览并更新时间文本
            if (scrollChangeTime) {
                NotificationCenter.postNotification("AnimationStopPreview", null)
                val curtime = lineTime
                setCurrentTimeText(editorProvider.toLayerTime(curtime))
                // 每当滑动一次后，还原其位置
                ThreadPools.removeCallbacks(rescrollIfNeed)
                ThreadPools.postDelayed(rescrollIfNeed, 100)
            }
        }
        // Opens the duration dialog with the provider's count, the stretch and the current time.
        // The value the user picks comes back through TimeSeekListener.
        cur_time.setOnClickListener(View.OnClickListener {
            DurationDialog.show(
                MakerHub.getCurrentActivity(),
                editorProvider.getCount(),
                editorProvider.getStretch().toFloat(),
                true,
                editorProvider.getCurrentTime(),
                TimeSeekListener(this@CommonAnimationOperateLayout)
            )
        })
        // The two lists mirror each other's vertical scroll. Each one forwards its deltas only
        // while it is being dragged. The partner moved by scrollBy never enters the dragging
        // state, so it does not echo the deltas back.
        operate_name_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            var dragging: Boolean = false
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> dragging = false
                    RecyclerView.SCROLL_STATE_DRAGGING -> dragging = true
                    else -> {}
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dragging) {
                    key_frame_list.scrollBy(dx, dy)
                }
            }
        })
        key_frame_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            var dragging: Boolean = false
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> dragging = false
                    RecyclerView.SCROLL_STATE_DRAGGING -> dragging = true
                    else -> {}
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dragging) {
                    operate_name_list.scrollBy(dx, dy)
                }
            }
        })
        operateNameAdapter.setListener(onClickEditBtListener)
    }

    val workspace: EditorView
    var mEditKeyFrameMenuLayout: EditKeyFrameMenuLayout? = null
    private val operateModel: TextAnimationSource
    val undoManager: MyUndoManager
    val editorProvider: Timeline
    val viewStack: ViewStack
    private val layer: Layer
    private val moveSeekbarOnPreview: Boolean
    /**
     * Set from editorProvider.getOutPoint() in init. The ruler end and totalDuration both add it
     * past the duration.
     */
    val extraDuration: Double
    /**
     * Starts at -1 and is filled once by calcCanShowCount. Any positive value makes later calls
     * skip the screen measurement.
     */
    var canShowCount = -1 //加上pading和图片后，可以显示的最大个数
    /**
     * Ruler width in pixels, computed in calcCanShowCount. It is used to space the ticks in
     * refreshRuler.
     */
    var rulerViewW = 0
    /**
     * Holds the observer registered in initCompositionTimeListener, so
     * removeCompositionTimeListener can remove that exact instance.
     */
    var onComposititionTimeChange: HideListener? = null
    /**
     * Length the ruler and rate converter cover. With duration 10, inPoint 2 and extraDuration 1,
     * it is 9.
     */
    val totalDuration: Double
        get() = editorProvider.getDuration() - editorProvider.getInPoint() + extraDuration
    /**
     * Both values are set to 0 by resetRateValues, which onDestroy calls.
     */
    var totaldurationForSpeedDisableMode = 0.0
    var includedEndTimeForSpeedDisableMode = 0.0
    fun resetRateValues() {
        totaldurationForSpeedDisableMode = 0.0
        includedEndTimeForSpeedDisableMode = 0.0
    }

    /**
     * initViews runs before extraDuration and undoManager are assigned. Code that reads them runs
     * later: the click handlers, the posted initData and the adapter callbacks.
     */
    init {
        this.workspace = workspace
        this.operateModel = mOperateModel
        this.editorProvider = editorProvider
        this.layer = mLayer
        this.moveSeekbarOnPreview = moveSeekbarOnPreview
        viewStack = workspace.rootViewStack
        initViews()
        extraDuration = editorProvider.getOutPoint()
        undoManager = workspace.redoManager
    }

    /**
     * Creates the keyframe adapter with the ruler's width and offsets and the rate converter. It
     * then handles three adapter events: drag progress, drag end and keyframe selection.
     */
    fun initKeyFrameAdapter() {
        /**
         * 1. 是否是选择了某个关键帧，是则往上面滑动编辑关键帧菜单，并且更新时间，时间指示器
         */
        keyFrameAdapter =
            KeyFrameAdapter(
                workspace.currentActivity,
                editorProvider,
                rateConvert,
                operateModel.textNames,
                rulerView.getmInnerWidth(),
                rulerView.leftOffset,
                rulerView.rightOffset
            )
        // The layout is passed again right after construction, with the same width and offsets.
        keyFrameAdapter.updateLayout(rulerView.getmInnerWidth(), rulerView.leftOffset, rulerView.rightOffset)
        key_frame_list.setAdapter(keyFrameAdapter)
        keyFrameAdapter.setKeyFrameChangeListener(object : KeyFrameAdapter.OnKeyFrameChangeListener {
            // While a keyframe is being dragged, only the time text follows. The value goes
            // through the holder to a pixel value and then to comp time; the edit time is left
            // unchanged.
            override fun onValueChanged(name: String?, holder: KeyFrameItemView.KeyframeHolder, newVal: Double) {
                val scaled = holder.valueToPixel(newVal)
                val compTime = editorProvider.toCompTime(scaled)
                updateCurTimeText(compTime)
            }

            override fun onValueEdited(
                name: String?,
                value: Float,
                keyframeHolder: KeyFrameItemView.KeyframeHolder
            ) {
                // A holder without an animatable value is ignored, and no move or undo entry is
                // made.
                val animView = keyframeHolder.animatableValue
                if (animView != null) {
                    // The holder's scaled value goes through comp time to edit time. layer.moveKeyframeFromTo then
                    // moves the keyframe from its old start time to that edit time, and the move
                    // is recorded for undo.
                    val timeline = keyframeHolder.scaledValue
                    val compTime = editorProvider.toCompTime(timeline)
                    val editTime = editorProvider.toEditTime(compTime)
                    val startTime = keyframeHolder.keyframe.startTime.toDouble()
                    updateTimeDisplay(compTime)
                    updateCurTimeText(compTime)
                    layer.moveKeyframeFromTo(animView, startTime, editTime, 1)
                    workspace.redoManager.add(
                        ValueChangeAction(
                            animView as BaseAnimatableValue<Any, Any>,
                            startTime,
                            editTime
                        )
                    )
                }
            }

            // Selecting a keyframe stops preview, jumps the time to the keyframe, opens the
            // keyframe menu and returns true. Deselecting pops the menu, if one was ever created,
            // and returns false.
            override fun onSelect(
                name: String?,
                holder: KeyFrameItemView.KeyframeHolder,
                selected: Boolean
            ): Boolean {
                if (selected) {
                    NotificationCenter.postNotification("AnimationStopPreview", null)
                    val time = editorProvider.toFrameTime(holder.keyframe.startTime)
                    // At frame level (range 1) the displayed timecode goes through Layer.nearestFrameIndex with
                    // the stretch. Otherwise the time is shown as is.
                    if (rulerView.getmIndicateRange() == 1) {
                        val tickval = Layer.nearestFrameIndex(
                            time,
                            editorProvider
                                .getStretch().toFloat()
                        )
                        cur_time.text = rulerView.formatTimecode(tickval.toDouble())
                    } else {
                        cur_time.text = rulerView.formatTimecode(time)
                    }
                    // updateTimeDisplay writes the time text again after the branch above, with
                    // its own frame rounding at range 1.
                    updateTimeDisplay(time)
                    setiMyVideoSeekBarChange(timeChangeListener)
                    showKeyFrameMenu(name, holder)
                    return true
                } else {
                    if (mEditKeyFrameMenuLayout != null) {
                        viewStack.popUntil(mEditKeyFrameMenuLayout!!)
                    }
                }
                return false
            }
        })
    }

    /**
     * 虚线的位置
     *
     * @return
     */
    val lineLocation: Int
        get() = over_scroller_view.scrollX + videoSeekBar.mThumbOffset


    /**
     * seekbar的位置
     *
     * @return
     */
    val seekBarPos: Int
        get() {
            val drawRect = Rect()
            over_scroller_view.getDrawingRect(drawRect)
            return videoSeekBar.mThumbOffset - drawRect.left
        }

    //计算当前虚线时间:
    val lineTime: Double
        get() {
            //计算当前虚线时间:
            val location: Int = lineLocation
            var curtime: Double
            if (rulerView.getmIndicateRange() == 1) {
                //帧到重新映射
                curtime = rulerView.xToValue(location.toFloat()) * editorProvider.getStretch()
            } else {
                curtime = rulerView.xToValue(location.toFloat()).toDouble()
            }
            return editorProvider.toCompTime(curtime)
        }

    /********* ----------------------- 时间跳转监听事件 ------------------------- */
    class TimeSeekListener(layout: CommonAnimationOperateLayout) :
        ActionCallback<Double> {
        private val layout: CommonAnimationOperateLayout

        init {
            this.layout = layout
        }

        /**
         * Converts the picked value to comp time and clamps it to [inPoint, duration] before
         * display. With inPoint 0 and duration 5, a picked 7 shows as 5.
         */
        fun onSeekValue(vlaue: Double) {
            var vlaue = vlaue
            vlaue = layout.editorProvider.toCompTime(vlaue)
            if (vlaue < layout.editorProvider.getInPoint()) {
                vlaue = layout.editorProvider.getInPoint()
            }
            val duration = layout.editorProvider.getDuration()
            if (vlaue >= duration) {
                vlaue = duration
            }
            layout.updateTimeDisplay(vlaue)
            layout.setiMyVideoSeekBarChange(layout.timeChangeListener)
        }

        override fun doAction(obj: Double) {
            onSeekValue(obj)
        }
    }

    /**
     * Adapter the AnimatableBinder calls when a bound track changes. Every update is routed to
     * onOperateObjChanged.
     */
    inner class OperateModelObserver(val model: TextAnimationSource) : UpdateHandler {
        override fun onUpdate(name: String?, obj: AnimatableValue<*, *>?) {
            onOperateObjChanged(name, obj)
        }
    }

    // 当文字动画更新
    fun onOperateObjChanged(name: String?, obj: AnimatableValue<*, *>?) {
        if (name == null || obj == null) {
            return
        }
        val listname = operateModel.textNames
        val idx = listname.indexOf(name)
        if (idx < 0) {
            AppLogger.error(fensaNoTag, "failed to update obj,not found idx:$idx")
            return
        }
        val animatable = operateModel.findTrack(name)
        if (animatable != null) {
            val animated = animatable.isAnimating()
            if (animated) {
                operateNameAdapter.markAnimated(idx)
            } else {
                operateNameAdapter.markNotAnimated(idx)
            }
            refreshKeyFrameItem(animatable, keyFrameAdapter, name)
        }
    }

    /**
     * Resets the ruler to padding scale 1 and sizes it, then gives both adapters the track names
     * and refreshes every row. Tracks are bound last, once both adapters hold the names that
     * onOperateObjChanged indexes into.
     */
    fun initData() {
        // 重置数字尺
        stateObserver = AnimatableBinder(OperateModelObserver(operateModel))
        rulerView.setmPaddingScale(1)
        refreshRuler()
        keyFrameAdapter.updateLayout(rulerView.getmInnerWidth(), rulerView.leftOffset, rulerView.rightOffset)
        val names: List<String> =
            operateModel.textNames
        operateNameAdapter.setNames(names)
        keyFrameAdapter.setNames(names)
        val params = key_frame_list.getLayoutParams() as LinearLayout.LayoutParams
        params.width = rulerView.getmInnerWidth()
        key_frame_list.setLayoutParams(params)
        refreshOperateItems()
        stateObserver!!.bindAll(names, operateModel.getTracks() as List<AnimatableValue<Any, Any>?>)
    }

    /**
     * After reset, each track that findTrack resolves has its keyframe row refreshed and its index
     * marked when it is animating. Names with no track are skipped by this loop.
     */
    fun refreshOperateItems() {
        operateNameAdapter.reset()
        val texts: List<String> =
            operateModel.textNames
        for (i in texts.indices) {
            val name = texts[i]
            val animatable = operateModel.findTrack(name)
            if (animatable != null) {
                val animated = animatable.isAnimating()

                // 刷新关键帧
                refreshKeyFrameItem(animatable, keyFrameAdapter, name)
                if (animated) {
                    operateNameAdapter.markAnimated(i)
                }
            }
        }
    }

    fun refreshKeyFrameItem(
        animatable: AnimatableValue<*, *>?,
        adapter: KeyFrameAdapter,
        name: String?
    ) {
        // Keyframes are bound only when g() holds and Layer.keyframesOf returns non-null. Otherwise the row
        // is cleared. name must not be null on either path.
        if (animatable != null && animatable.isAnimating() && Layer.keyframesOf(animatable) != null) {
            adapter.bindKeyFrames(name!!, animatable)
        } else {
            adapter.clearValues(name!!)
        }
    }

    // 根据总时长重新计算标尺刻度
    fun refreshRuler() {
        val duration = totalDuration
        calcCanShowCount()
        var indicateRange = EditOperateItemLayout.ceilTimeStep((duration / canShowCount).toInt())

        //一共间隔多少指示标尺的物理单位数
        val count = duration.toFloat() / indicateRange

        rulerView.setmBeginRange(editorProvider.getInPoint())
        rulerView
            .setmEndRange(editorProvider.getDuration()
                    + extraDuration)
        rulerView.setmIndicateRange(indicateRange / 10, true)
        var curtime = editorProvider.getCurrentTime()
        // The displayed time is clamped to [inPoint, duration] and excludes extraDuration, even
        // though the ruler extends past the duration.
        if (curtime < editorProvider.getInPoint()) {
            curtime = editorProvider.getInPoint()
        }
        if (curtime > editorProvider.getDuration()) {
            curtime = editorProvider.getDuration()
        }
        cur_time.text = rulerView.formatTimecode(curtime)
        // With fewer marks than fit, the spacing divides the width by the actual mark count. For
        // example, rulerViewW 900 and count 6 give 900/6/10 = 15 px minus 1 dp. Otherwise the
        // width is divided by canShowCount.
        if (duration / indicateRange < canShowCount) {
            rulerView.setIndicatePadding(
                (rulerViewW / count / 10f - AppUtils.dpToPxWithContext(
                    1,
                    context
                )).toDouble()
            )
        } else {
            rulerView.setIndicatePadding(
                (rulerViewW / canShowCount / 10f - AppUtils.dpToPxWithContext(
                    1,
                    context
                )).toDouble()
            )
        }
        over_scroller_view.setmMaximumScroll(rulerView.getmInnerWidth())
        keyFrameAdapter.setViewWidth(rulerView.getmInnerWidth())
        keyFrameAdapter.updateLayout(rulerView.getmInnerWidth(), rulerView.leftOffset, rulerView.rightOffset)
        updateTimeDisplay(curtime)
    }

    /**
     * Ruler width is the screen width minus the ruler padding, half the thumb and 57 dp. Each mark
     * needs at least 30 dp. On a 1080 px screen at 3 px per dp, with 180 px of deductions, the
     * width is 900 px and 900 / 90 gives 10 marks.
     */
    fun calcCanShowCount() {
        if (canShowCount > 0) {
            return
        }
        rulerViewW = (BitmapUtils.getScreenSize(context).width -
                AppUtils.dpToPxWithContext(
                    (RulerView.DEFAULT_PADDING_DP
                            + MyVideoSeekBar.thumbWidthDp / 2
                            + 57),
                    context
                ))

        val minMarkWidth =
            AppUtils.dpToPxWithContext(30, context)
        canShowCount = (rulerViewW / minMarkWidth).toInt()
    }

    /**
     * Sets the edit time with the unrounded time first. At frame level, the time is then rounded
     * to the nearest frame index for placement and text. The time is converted to ruler x, and
     * scrollX is subtracted to get the thumb position on screen.
     */
    fun updateTimeDisplay(selectedTime: Double) {
        // 设置时间选择器的值
        var selectedTime = selectedTime
        editorProvider.setEditTime(selectedTime)
        val curIndicateRange = rulerView.getmIndicateRange()
        if (curIndicateRange == 1) {
            selectedTime = Layer.nearestFrameIndex(
                selectedTime,
                editorProvider
                    .getStretch().toFloat()
            ).toDouble()
        }
        val value = rulerView.valueToX(selectedTime)
        var pos = (value - over_scroller_view.scrollX).toInt()


        // 限制滑块宽度不出左边界
        if (pos < videoSeekBar.mMinThumbOffset) {
            scrollChangeTime = false
            over_scroller_view.scrollX = (value - videoSeekBar.mMinThumbOffset).toInt()
            scrollChangeTime = true
            pos = videoSeekBar.mMinThumbOffset
        }
        // The right-edge clamp applies only when a positive maximum offset is set.
        if (videoSeekBar.mMaxThumbOffset > 0) {
            // 限制滑块宽度不出右边界
            if (pos > videoSeekBar.mMaxThumbOffset) {
                scrollChangeTime = false
                over_scroller_view.scrollX = (value - videoSeekBar.mMaxThumbOffset).toInt()
                scrollChangeTime = true
                pos = videoSeekBar.mMaxThumbOffset
            }
        }
        videoSeekBar.setCurrentThumbOffset(pos, false)
        lineSeekBar.setProgress(videoSeekBar.getmCurProgress())
        if (curIndicateRange == 1) {
            cur_time.text = rulerView.formatTimecode(selectedTime)
        } else {
            cur_time.text = rulerView.formatTimecode(selectedTime)
        }
    }

    /**
     * 移动到指定时间处，并且更新动画效果
     *
     * @param time
     */
    fun applyTime(time: Double): Double {
        var showTime = editorProvider.toCompTime(time)
        updateTime(showTime)
        applyTimeIfChanged(showTime)
        return showTime
    }

    /**
     * 手动设置时间,并且刷新游标的位置
     *
     * @param showtime
     */
    fun updateTime(showtime: Double) {
        // An exact match with the current time skips all work, so repeated calls with the same
        // value do not redraw.
        if (showtime == editorProvider.getCurrentTime()) {
            return
        }
        editorProvider.setEditTime(showtime)
        if (rulerView.getmIndicateRange() == 1) {
            val tickval = Layer.nearestFrameIndex(showtime, editorProvider.getStretch().toFloat())
            cur_time.text = rulerView.formatTimecode(tickval.toDouble())
        } else {
            cur_time.text = rulerView.formatTimecode(showtime)
        }
        updateTimeDisplay(showtime)
    }

    /**
     * Cleared around programmatic scrolls so the scroll listener skips them. It is true the rest
     * of the time.
     */
    var scrollChangeTime = true

    /** 关键帧显示界面  */
    fun showKeyFrameMenu(name: String?, holder: KeyFrameItemView.KeyframeHolder) {
        if (mEditKeyFrameMenuLayout != null) {
            // 如果已经实例化出来了，则只更新数据
            mEditKeyFrameMenuLayout!!.setKeyFrame(name, holder)
            mEditKeyFrameMenuLayout!!.layer = layer
            if (viewStack.getTopScreen() == mEditKeyFrameMenuLayout) {
                return
            }
            viewStack.push(mEditKeyFrameMenuLayout!!)
            LayerFeatureTracker.startSession(layer, "keyframe")
        } else {
            mEditKeyFrameMenuLayout =
                EditKeyFrameMenuLayout(context, workspace, 1, name, holder, layer)
            mEditKeyFrameMenuLayout!!.setiEditMenuAction(object : EditKeyFrameMenuLayout.IEditMenuAction {
                private var keyframes: List<Keyframe<*>>? = null
                private var animatable: AnimatableValue<*, *>? = null
                // Takes a copy of the track's keyframes and remembers the track when editing
                // starts. previewLeft uses this snapshot to build its undo entry.
                override fun beginEdit(name: String?, holder: KeyFrameItemView.KeyframeHolder?) {
                    if (holder != null && holder.animatableValue != null) {
                        keyframes = holder.animatableValue.copyKeyframes() as List<Keyframe<*>>
                        animatable = holder.animatableValue
                    } else {
                        keyframes = null
                        animatable = null
                    }
                }

                // Moves the time to the keyframe, clears the row selection and opens the value
                // editor for that keyframe's start time. Nothing opens when getValueAt returns
                // null.
                override fun updateKeyFrame(name: String, holder: KeyFrameItemView.KeyframeHolder) {
                    val used = holder.keyframe.startTime

                    // 更新界面上的时间显示
                    updateTimeDisplay(editorProvider.toFrameTime(used))
                    keyFrameAdapter.clearSelection(name)
                    val value = operateModel.getValueAt(name, used)
                    if (value == null) {
                        return
                    }
                    workspace.rootViewStack.push(value)
                    NotificationCenter.postNotification("AnimationStopPreview", null)
                }

                // Without a snapshot it clears state and returns. Otherwise it adds an undo entry
                // holding the old keyframe list. A feature use is recorded only when the start
                // times differ: old [0, 10] against current [0, 12] records one, while identical
                // times do not.
                override fun previewLeft(name: String?, holder: KeyFrameItemView.KeyframeHolder?) {
                    val oldKeyframes = keyframes
                    val target = animatable
                    if (oldKeyframes == null || target == null) {
                        keyframes = null
                        animatable = null
                        return
                    }
                    val action = KeyframeListUndoAction(
                        oldKeyframes as List<Keyframe<Any>>,
                        target as AnimatableValue<Any, Any>, target.isAnimating()
                    )
                    workspace.redoManager.add(action)
                    if (oldKeyframes.map { it.startTime }
                        !=
                        target.copyKeyframes().map { it.startTime }
                    ) {
                        LayerFeatureTracker.recordFeatureApplied(
                            layer, "keyframe", action
                        )
                    }
                }

                // Pops the menu, cancels the keyframe tracking session and clears the selection,
                // in that order.
                override fun cancelEdit(name: String) {
                    viewStack.popUntil(mEditKeyFrameMenuLayout)
                    LayerFeatureTracker.cancelFeatureSession(layer, "keyframe")
                    keyFrameAdapter.clearSelection(name)
                }

                // The keyframe's frame time is shifted through fromLayerOffset, and the keyframe
                // is moved to that time converted to edit time. The edit time and display then
                // follow to the shifted time.
                override fun commitLeft(name: String, holder: KeyFrameItemView.KeyframeHolder) {
                    val keyframeTime = editorProvider.toFrameTime(holder.keyframe.startTime)
                    val newTime = editorProvider.fromLayerOffset(keyframeTime)
                    val prevTime =
                        editorProvider.toEditTime(newTime)
                    val animatable = holder.animatableValue
                    layer.moveKeyframeFromTo(animatable, holder.keyframe.startTime, prevTime, 1)
                    editorProvider.setEditTime(newTime)
                    updateTimeDisplay(newTime)
                }

                // Same as commitLeft but shifted through toLayerOffset.
                override fun commitRight(name: String, holder: KeyFrameItemView.KeyframeHolder) {
                    val keyframe = holder.keyframe
                    val keyframeTime = editorProvider.toFrameTime(keyframe.startTime)
                    val newTime = editorProvider.toLayerOffset(keyframeTime)
                    val prevTime =
                        editorProvider.toEditTime(newTime)
                    val animatable = holder.animatableValue
                    layer.moveKeyframeFromTo(animatable, keyframe.startTime, prevTime, 1)
                    editorProvider.setEditTime(newTime)
                    updateTimeDisplay(newTime)
                }

                override fun deleteKeyFrame(name: String, holder: KeyFrameItemView.KeyframeHolder) {
                    // A track with one keyframe or fewer is left as is and a toast is shown. The
                    // menu stays open in this case.
                    if (holder.animatableValue.keyframeCount() <= 1) {
                        ToastUtils.showShortToast(context, R.string.onlyonekeyframe)
                        return
                    }
                    val time = holder.keyframe.startTime
                    // The snapshot action is built before the removal, so it captures the keyframe
                    // at that time while it still exists.
                    val action = KeyframeSnapshotAction(
                        time,
                        holder.animatableValue as BaseAnimatableValue<Any, Any>
                    )

                    val keyframeOf = layer.removeKeyframeAt<Any>(holder.animatableValue, holder.keyframe.startTime, 1)
                    // Undo and feature tracking are recorded only when layer.removeKeyframeAt removes a keyframe
                    // at that start time.
                    if (keyframeOf != null) {
                        workspace.redoManager.add(action)
                        LayerFeatureTracker.recordFeatureApplied(
                            layer, "keyframe", action
                        )
                    }
                    // The menu is popped whether or not a keyframe was removed.
                    viewStack.popUntil(mEditKeyFrameMenuLayout)
                }
            })
            viewStack.push(mEditKeyFrameMenuLayout!!)
            LayerFeatureTracker.startSession(layer, "keyframe")
        }
    }

    /**
     * Formats the time text only, with frame rounding at range 1. The edit time and thumb are left
     * unchanged.
     */
    fun updateCurTimeText(time: Double) {
        if (rulerView.getmIndicateRange() == 1) {
            val tickval =
                Layer.nearestFrameIndex(time, editorProvider.getStretch().toFloat())
            cur_time.text = rulerView.formatTimecode(tickval.toDouble())
        } else {
            cur_time.text = rulerView.formatTimecode(time)
        }
    }

    public override fun onResume() {
    }

    public override fun onPause() {
        editorProvider.start()
    }

    /**
     * Reading stateChange.value creates the listener on first use. removeStateListener gets back
     * the same instance.
     */
    fun addStateListener() {
        layer.getComposition().getPlayListeners().add(stateChange.value)
    }

    /********* ---------------------------- 监听事件 -------------------------- */
    private val timeChangeListener: TimeChangeListener? = null

    /**
     * A null listener does nothing. Otherwise the listener receives the provider's current time.
     */
    fun setiMyVideoSeekBarChange(iMyVideoSeekBarChange: TimeChangeListener?) {
        if (iMyVideoSeekBarChange != null) {
            iMyVideoSeekBarChange.onTimeChanged(editorProvider.getCurrentTime())
        }
    }

    /**
     * @param animObjOfName
     */
    fun getAnimatedValue(animObjOfName: String): AnimatableValue<Any, Any>? {
        return operateModel.findTrack(animObjOfName)
    }

    /**
     * 应用时间并且刷新动画效果
     */
    fun applyTimeIfChanged(showTime: Double): Boolean {
        val layerTime = editorProvider.toLayerTime(showTime)
        if(showTime == layerTime) {
            updateTime(layerTime)
            return false
        }
        return true
    }

    // 退出当前
    fun removeStateListener() {
        layer.getComposition().getPlayListeners().remove(stateChange.value)
    }

    override fun isReadyToPop(): Boolean {
        return true
    }

    /**
     * 编辑区域的高度
     *
     * @return
     */
    override fun getViewLayoutHeight(): Int = -1

    override fun isCacheable(): Boolean {
        return true
    }

    /**
     * Passes initialAdd to the provider and refreshes the ruler on every call. On first add it
     * also registers the composition-time observer and a one-shot layout listener. That listener
     * removes itself and refreshes the ruler again once the views have been laid out.
     */
    override fun setActive(initialAdd: Boolean) {
        editorProvider.setInitialAdd(initialAdd)

        // 弹出界面后，高度和宽度也初始化了,可以在这时计算刻度最大值
        if (initialAdd) {// 初始化，刷新时间
            initCompositionTimeListener()
            viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    refreshRuler()
                }
            })
        }
        refreshRuler()
    }

    /**
     * Same frame rounding at range 1 as updateCurTimeText. It writes the text only.
     */
    fun setCurrentTimeText(curtime: Double) {
        if (rulerView.getmIndicateRange() == 1) {
            val tickval: Double =
                Layer.nearestFrameIndex(curtime, editorProvider.getStretch().toFloat()).toDouble()
            cur_time.text = rulerView.formatTimecode(tickval)
        } else {
            cur_time.text = rulerView.formatTimecode(curtime)
        }
    }

    fun finalize() {
        AppLogger.error(fensaNoTag, "common animatation operate finalize")
    }

    /**
     * Removes the composition observer, resets the provider and rate values, removes the play
     * listener when one was added, and unbinds the tracks.
     */
    override fun onDestroy() {
        removeCompositionTimeListener()
        editorProvider.reset()
        resetRateValues()
        if (moveSeekbarOnPreview) {
            removeStateListener()
        }
        if (stateObserver != null) {
            stateObserver!!.unbindAll()
            stateObserver = null
        }
    }

    interface TimeChangeListener {
        fun onTimeChanged(time: Double)
    }

    /**
     * onHide moves the refresh to the UI thread before calling onCompositionTimeChange.
     */
    fun initCompositionTimeListener() {
        // The observer is kept so exactly this one can be removed in onDestroy.
        val observer = object : HideListener {
            override fun onHide() {
                ThreadPools.runOnUiThread { this@CommonAnimationOperateLayout.onCompositionTimeChange() }
            }
        }
        editorProvider.observers.add(observer)
        onComposititionTimeChange = observer
    }

    /**
     * Does nothing when no observer is stored, so calling it a second time has no effect.
     */
    fun removeCompositionTimeListener() {
        if (onComposititionTimeChange != null) {
            editorProvider.observers.remove(onComposititionTimeChange!!)
            onComposititionTimeChange = null
        }
    }

    /**
     * Runs refreshRuler with the current durations. canShowCount stays cached, so only the tick
     * step, bounds, spacing and widths are recomputed.
     */
    fun onCompositionTimeChange() {
        AppLogger.error(fensaNoTag, "onCompositionTimeChange")
        // 若更新了时间伸缩条,则全部应当更新
        refreshRuler()
    }
}
