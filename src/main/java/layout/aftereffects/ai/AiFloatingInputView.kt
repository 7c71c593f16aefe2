/*
 * A floating AI prompt control: a draggable button expands into an input panel, which collects an
 * instruction, validates it and hands it to Callbacks, then shows the outcome as feedback text. A
 * touch on the button either drags it or counts as a click that opens the panel. A dragged
 * position is stored in dragPosition and clamped by positionFab, both during the drag and on every
 * layout. Keyboard insets reach imeHeight through the window insets listener. onMeasure then caps
 * the panel to the space above the keyboard, and updatePanelTranslation lifts the panel when its
 * bottom would sit under the keyboard. Callers use setWaiting while a request runs, which turns
 * send into cancel and blocks submit; showResult clears waiting and turns status and message codes
 * into user text through messageFor.
 */
package layout.aftereffects.ai

import android.content.Context
import android.graphics.PointF
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import analytics.AppSetting
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import app.ui.WindowInsetsHelper
import com.elrirel.R
import java.util.Locale
import kotlin.math.max
import layout.ae.ai.motion.MotionRecipe
import layout.ae.ai.motion.MotionRejected

class AiFloatingInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val inputPanel: View
    private val fab: View
    private val prompt: EditText
    private val feedback: TextView
    private val resultActions: View

    /**
     * Only onSubmit and onPreview must be implemented; the rest default to no-ops. cancel is
     * reached both from the close button and from the send button while a request is waiting.
     */
    interface Callbacks {
        fun onOpen() {}
        fun onClose() {}
        fun onSubmit(instruction: String)
        fun cancel() {}
        fun onPreview()
        fun onCredits() {}
    }

    /**
     * When null, submit still validates but keeps the prompt text and sends nothing.
     */
    var callbacks: Callbacks? = null
    /**
     * True between setWaiting(true) and setWaiting(false) or showResult; submit returns early and
     * the send button cancels instead.
     */
    private var waiting = false
    /**
     * Keyboard inset in pixels as reported for the prompt, 0 when no keyboard; it drives both the
     * height cap in onMeasure and the lift in updatePanelTranslation.
     */
    private var imeHeight = 0
    /**
     * Stays null until the first drag passes the touch slop; until then positionFab does nothing
     * and the button keeps its laid-out position.
     */
    private var dragPosition: PointF? = null
    /**
     * -1 means no cap. onLayout compares the stored cap with the current available height to
     * decide whether a new measure is needed.
     */
    private var panelMaxHeight = -1

    init {
        inflate(context, R.layout.ai_floating_input, this)
        inputPanel = findViewById(R.id.ai_input_panel)
        fab = findViewById(R.id.ai_fab)
        prompt = findViewById(R.id.ai_prompt)
        feedback = findViewById(R.id.ai_feedback)
        resultActions = findViewById(R.id.ai_result_actions)
        val promptCount = findViewById<TextView>(R.id.ai_prompt_count)
        // The callback given to TextLengthFilter shows the truncation message naming the 500 limit
        // whenever the filter invokes it.
        prompt.filters = arrayOf<InputFilter>(TextLengthFilter {
            showFeedback(context.getString(R.string.ai_editor_prompt_truncated, 500))
        })
        prompt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) = updatePromptCount(promptCount, context)
        })
        // The watcher only fires on changes, so the counter is filled once here for the initial
        // text.
        updatePromptCount(promptCount, context)
        fab.setOnClickListener { openPanel() }
        setupDrag()
        // The pending request is cancelled before the panel closes, and onClose is reported last.
        findViewById<View>(R.id.ai_close).setOnClickListener {
            callbacks?.cancel()
            closePanel()
            callbacks?.onClose()
        }
        // The same button acts as cancel while a request is waiting.
        findViewById<View>(R.id.ai_send).setOnClickListener {
            if (waiting) callbacks?.cancel() else submit()
        }
        // Both the IME send action and a hardware Enter on key-up submit; returning true consumes
        // them, while an Enter key-down returns false.
        prompt.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP)) {
                submit()
                true
            } else {
                false
            }
        }
        findViewById<View>(R.id.ai_preview).setOnClickListener {
            hideKeyboard()
            callbacks?.onPreview()
        }
        findViewById<View>(R.id.ai_credits).apply {
            // Visibility is decided once at construction from AppSetting.isGooglePlay().
            visibility = if (AppSetting.isGooglePlay()) View.GONE else View.VISIBLE
            setOnClickListener {
                hideKeyboard()
                callbacks?.onCredits()
            }
        }

        // A non-clickable frame lets touches on its empty area fall through to views beneath, so
        // only the button and the panel react.
        isClickable = false
        // The layout is requested only when the keyboard height actually changes, but the
        // translation is refreshed on every inset pass; the insets are passed on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
            val nextIme = WindowInsetsHelper.getExemptViewImeInset(prompt)
            if (imeHeight != nextIme) {
                imeHeight = nextIme
                requestLayout()
            }
            updatePanelTranslation()
            insets
        }
    }

    fun setPromptHint(text: String) {
        prompt.hint = text
    }

    fun setScope(text: String) = findViewById<TextView>(R.id.ai_scope).setText(text)

    /**
     * The message is shown only when entering the waiting state; passing false leaves the current
     * feedback in place.
     */
    @JvmOverloads
    fun setWaiting(value: Boolean, message: Int = R.string.ai_editor_waiting) {
        waiting = value
        findViewById<TextView>(R.id.ai_send).setText(
            if (value) R.string.ai_editor_cancel else R.string.ai_editor_send
        )
        if (value) {
            showFeedback(context.getString(message))
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The prompt is registered with WindowInsetsHelper only while attached. Requesting insets
        // right away lets imeHeight pick up a keyboard that is already open.
        WindowInsetsHelper.setExemptView(prompt, true)
        ViewCompat.requestApplyInsets(this)
    }

    override fun onDetachedFromWindow() {
        // Focus is dropped before the prompt is unregistered from WindowInsetsHelper.
        prompt.clearFocus()
        WindowInsetsHelper.setExemptView(prompt, false)
        super.onDetachedFromWindow()
    }

    /**
     * After each layout the dragged button is clamped again, since this view's size may have
     * changed. If the keyboard cap no longer matches the available height, another layout pass is
     * requested.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (fab.isVisible) positionFab()
        if (imeHeight > 0 && inputPanel.isVisible && panelMaxHeight != getAvailableHeight()) {
            requestLayout()
        }
        updatePanelTranslation()
    }

    /**
     * The panel keeps its measured width (EXACTLY) and is measured again with an AT_MOST cap. For
     * example, root 2000, keyboard 800 and this view's top at 100 give a cap of 1100.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // While the keyboard is shown, the panel may not grow past the space above it.
        panelMaxHeight = if (imeHeight > 0 && inputPanel.isVisible) getAvailableHeight() else -1
        if (panelMaxHeight >= 0) {
            val width = MeasureSpec.makeMeasureSpec(inputPanel.measuredWidth, MeasureSpec.EXACTLY)
            val height = MeasureSpec.makeMeasureSpec(panelMaxHeight, MeasureSpec.AT_MOST)
            inputPanel.measure(width, height)
        }
    }

    /**
     * The distance from this view's top in the window down to the keyboard top, floored at 0 when
     * the keyboard covers the view.
     */
    private fun getAvailableHeight(): Int {
        val point = IntArray(2)
        getLocationInWindow(point)
        return max(0, rootView.height - imeHeight - point[1])
    }

    /**
     * Counting code points makes a surrogate-pair character count as 1 rather than 2; the 500
     * limit matches the truncation and too-long messages.
     */
    private fun updatePromptCount(view: TextView, context: Context) {
        val count = PromptValidator.codePointLength(prompt.text)
        val max = 500
        view.text = context.getString(R.string.ai_editor_prompt_count, count, max)
        view.contentDescription = context.getString(R.string.ai_editor_prompt_count_description, count, max)
    }

    /**
     * onOpen runs before any view changes. showSoftInput is posted so it runs after focus and
     * layout settle, and it is skipped if the panel was closed in the meantime.
     */
    private fun openPanel() {
        callbacks?.onOpen()
        setPanelExpanded(true)
        inputPanel.visibility = VISIBLE
        fab.visibility = GONE
        prompt.requestFocus()
        prompt.post {
            if (inputPanel.isVisible) {
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(prompt, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    /**
     * Public, and it invokes no callbacks; the close button reports cancel and onClose itself. The
     * translation is reset at once rather than waiting for the next inset or layout pass.
     */
    fun closePanel() {
        hideKeyboard()
        inputPanel.visibility = GONE
        inputPanel.translationY = 0f
        fab.visibility = VISIBLE
        setPanelExpanded(false)
    }

    private fun hideKeyboard() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(windowToken, 0)
        prompt.clearFocus()
    }

    /**
     * Acts only when this view is a ConstraintLayout child of R.id.activity_content. The expanded
     * panel in landscape is anchored to the parent bottom; in every other case it is anchored to
     * content_root_container. setLayoutParams is called again so the new constraint takes effect.
     */
    private fun setPanelExpanded(expanded: Boolean) {
        val layoutParams = layoutParams as? ConstraintLayout.LayoutParams ?: return
        val anchor = parent as? View ?: return
        if (anchor.id != R.id.activity_content) return
        layoutParams.bottomToBottom = if (
            expanded && resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
        ) {
            ConstraintLayout.LayoutParams.PARENT_ID
        } else {
            R.id.content_root_container
        }
        setLayoutParams(layoutParams)
    }

    /**
     * The gesture state lives in local variables captured by the listener, so it persists from
     * event to event for the view's lifetime.
     */
    private fun setupDrag() {
        val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        var downRawX = 0f
        var downRawY = 0f
        var downViewX = 0f
        var downViewY = 0f
        var dragging = false
        var cancelled = false
        fab.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downRawX = event.rawX
                    downRawY = event.rawY
                    downViewX = view.x
                    downViewY = view.y
                    dragging = false
                    cancelled = false
                    view.isPressed = true
                    // Keeps a scrolling ancestor from intercepting the gesture before it is known
                    // to be a click or a drag.
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                    if (!cancelled) {
                        val totalDx = event.rawX - downRawX
                        val totalDy = event.rawY - downRawY
                        // Squared distances avoid a square root. With a slop of 8, a move of 6 by
                        // 6 gives 72, which is more than 64, so it becomes a drag.
                        if (!dragging && totalDx * totalDx + totalDy * totalDy > touchSlop * touchSlop) {
                            dragging = true
                            view.isPressed = false
                            // A drag creates dragPosition, and from then on positionFab controls
                            // the button's place.
                            dragPosition = PointF()
                        }
                        if (dragging) {
                            // The new place is the button's origin at touch-down plus the total
                            // raw-screen delta. Raw coordinates are used because they do not shift
                            // as the button moves.
                            dragPosition?.set(downViewX + totalDx, downViewY + totalDy)
                            positionFab()
                        }
                    }
                    if (event.actionMasked == MotionEvent.ACTION_UP) {
                        view.isPressed = false
                        parent?.requestDisallowInterceptTouchEvent(false)
                        // A click fires only for a touch that never passed the slop and was not
                        // cancelled by a second finger or ACTION_CANCEL.
                        if (!dragging && !cancelled) {
                            view.performClick()
                        }
                    }
                }
                // A second finger stops the gesture for good; parent interception stays blocked
                // until the final up, and only ACTION_CANCEL releases it here.
                MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL -> {
                    cancelled = true
                    view.isPressed = false
                    if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
                        parent?.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
            // Every event is consumed so the button keeps receiving the rest of the gesture.
            true
        }
    }

    /**
     * The bottom limit is the play icon's top, converted to this view's coordinates. This assumes
     * content_root_container and this view share a parent.
     */
    private fun positionFab() {
        val position = dragPosition ?: return
        val container = parent as? View
        val contentRoot = container?.findViewById<View>(R.id.content_root_container)
        val videoPlay = contentRoot?.findViewById<View>(R.id.icon_video_play)
        // The button stays above the video play icon when that icon is present.
        val bottomLimit = if (contentRoot != null && videoPlay != null) {
            contentRoot.top + videoPlay.top - top
        } else {
            height
        }
        // coerceAtLeast(0) keeps the upper bound from falling below 0, which would make coerceIn
        // throw when the button is larger than the space.
        fab.x = position.x.coerceIn(0f, (width - fab.width).coerceAtLeast(0).toFloat())
        fab.y = position.y.coerceIn(0f, (bottomLimit - fab.height).coerceAtLeast(0).toFloat())
        // Writing the clamped value back means later layouts clamp from a reachable position.
        position.set(fab.x, fab.y)
    }

    /**
     * Any current translation is removed to find the panel's natural bottom, then the panel is
     * shifted up by its overlap with the keyboard, never down. For example, root 2000, keyboard
     * 800 and a natural bottom of 1500 give -300.
     */
    private fun updatePanelTranslation() {
        if (!inputPanel.isVisible || imeHeight == 0) {
            inputPanel.translationY = 0f
            return
        }
        val location = IntArray(2)
        inputPanel.getLocationInWindow(location)
        val bottomWithoutTranslation = location[1] - inputPanel.translationY + inputPanel.height
        inputPanel.translationY = minOf(0f, rootView.height - imeHeight - bottomWithoutTranslation)
    }

    /**
     * Existing user text is never overwritten.
     */
    fun fillPromptIfEmpty(text: String) {
        if (prompt.text.isEmpty()) prompt.setText(text)
    }

    /**
     * PromptValidator.validate signals rejection with MotionRejected, whose code picks the
     * message. The prompt is cleared only when a callback will receive the instruction.
     */
    private fun submit() {
        if (waiting) return
        val instruction = try {
            PromptValidator.validate(prompt.text.toString())
        } catch (rejected: MotionRejected) {
            showFeedback(messageFor(rejected.code))
            return
        }
        if (callbacks != null) {
            prompt.setText("")
            callbacks?.onSubmit(instruction)
        }
    }

    /**
     * Plain feedback always hides the result actions shown by showResult.
     */
    fun showFeedback(text: String) {
        feedback.text = text
        feedback.visibility = VISIBLE
        resultActions.visibility = GONE
    }

    /**
     * Waiting is cleared first, so the send button reads send again whatever the status.
     */
    fun showResult(result: AiEditResult) {
        setWaiting(false)
        val title = when (result.status) {
            AiEditStatus.APPLIED -> when (result.message) {
                "layer_create" -> "已新增图层"
                "layer_delete" -> "已删除图层"
                "layer_duplicate" -> "已复制图层"
                "batch_applied" -> "已完成组合指令"
                else -> "已修改"
            }
            AiEditStatus.PREVIEW_STARTED -> "已开始预览"
            AiEditStatus.TOOL_OPENED -> context.getString(
                if (result.message == "cutout_opened") R.string.ai_cutout_opened
                else R.string.ai_native_tool_opened
            )
            // glb_material_busy gets its own message; any other stale or conflict message gets the
            // generic retry text.
            AiEditStatus.STALE_CONTEXT, AiEditStatus.CONFLICT -> {
                if (result.message == "glb_material_busy") {
                    messageFor(result.message)
                } else {
                    "工程、选择或动画已变化，请重试；未覆盖现有修改"
                }
            }
            AiEditStatus.SESSION_STOPPED -> "当前操作会话已停止，请重新打开工程"
            AiEditStatus.GROUP_ACTIVE -> "请先结束当前属性编辑，再使用 AI 操作"
            AiEditStatus.NO_CHANGE -> if (result.message == "subtitle_cue_no_change") {
                messageFor(result.message)
            } else {
                "保持原值"
            }
            else -> if (result.message == "batch_rolled_back") {
                "第 ${result.failedStep} 项未完成，已回滚\n${messageFor(result.causeCode ?: "operation_failed")}"
            } else {
                messageFor(result.message)
            }
        }
        // An explicit detail takes priority; otherwise a plan, if any, is summarized. Times are
        // shown as seconds with two decimals, so 1500 ms reads 1.50.
        val detail = result.detail ?: result.plan?.let { plan ->
            val range = String.format(
                Locale.ROOT,
                "%.2f–%.2f 秒",
                plan.keys.first().timeMs / 1000.0,
                plan.keys.last().timeMs / 1000.0
            )
            val effect = when (plan.intent.recipe) {
                MotionRecipe.PUSH_IN ->
                    "相对当前缩放 ×${String.format(Locale.ROOT, "%.2f", plan.intent.factor)}"
                MotionRecipe.FADE_IN ->
                    "淡入至 ${String.format(Locale.ROOT, "%.0f%%", plan.keys.last().scalar)}"
                MotionRecipe.MODEL_SPIN ->
                    "${plan.intent.axis.name} 轴 ${String.format(Locale.ROOT, "%.2f", plan.intent.turns)} 圈"
                MotionRecipe.PROPERTY ->
                    "${plan.intent.property!!.name} → ${plan.intent.value!!.joinToString(", ") { it.format1() }}"
            }
            // A single-key plan shows only the effect, with no time range.
            if (plan.keys.size == 1) effect else "$range · $effect"
        }
        // Without a detail the feedback is just the title.
        feedback.text = if (detail == null) title else "$title\n$detail"
        feedback.visibility = VISIBLE
        // Preview and credits-style actions are offered only after an applied edit or a started
        // preview.
        resultActions.visibility = if (
            result.status == AiEditStatus.APPLIED || result.status == AiEditStatus.PREVIEW_STARTED
        ) VISIBLE else GONE
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
     */
    private fun Float.format1() = String.format(Locale.ROOT, "%.1f", this)

    /**
     * Several codes share one text. Some codes read string resources, and unsupported_instruction
     * includes the current prompt hint. Any unlisted code falls through to the generic retry
     * message.
     */
    private fun messageFor(code: String): String = when (code) {
        "select_one_layer" -> "请只选择一个图层"
        "select_previous_target" -> "当前选择已变化，请选择刚才的动画对象"
        "no_recent_motion" -> "没有可继续修改或预览的 AI 操作"
        "history_commands_disabled" -> "请使用编辑器顶部的撤销、重做按钮"
        "root_editor_required" -> "请返回主合成后执行此操作"
        "layer_matte_not_supported" -> "当前不能安全增删带父子级、控制关系或蒙版关联的图层，请先使用独立图层"
        "layer_group_not_supported", "layer_dependencies_not_supported", "layer_nested_dependencies_not_supported" -> "当前不能安全增删带父子级、控制关系或蒙版关联的图层，请先使用独立图层"
        "layer_source_range_required", "layer_source_type_mismatch", "layer_invalid_parameters", "layer_invalid_range" -> "请检查图层类型、素材来源或时间范围"
        "layer_text_layout_unavailable" -> "当前字体排版不可用，请选择其他字体后重试"
        "unknown_structural_target" -> "目标对象已变化，请重新选择图层后再发送"
        "group_requires_contiguous_siblings", "group_select_multiple_layers" -> "请选中至少两个相邻、同一级的图层来建立组合"
        "group_target_required", "group_context_limit", "group_graph_invalid" -> "请选择可编辑的调整层组合"
        "group_matte_not_supported", "group_dependencies_not_supported" -> "这组图层有外部关联，当前无法安全修改组合关系"
        "precomp_lifecycle_not_supported" -> "当前支持调整层组合，预合成请使用原生界面操作"
        "ambiguous_target" -> "有多个匹配对象，请在时间线选择目标图层"
        "no_matching_target", "wrong_target_type", "unsupported_image" -> "当前图层不支持这个动作，请选择对应的图片、标题或模型"
        "unsupported_instruction" -> context.getString(R.string.ai_editor_instruction_unsupported, prompt.hint)
        "unknown_attribute" -> "未找到这个属性，请先选中对应图层再描述操作"
        "effect_catalog_not_supported" -> "请指定内置特效和图层范围内的时间，或重新选择已有特效"
        "effect_unknown_catalog", "effect_invalid_parameters", "effect_invalid_time" -> "请指定内置特效和图层范围内的时间，或重新选择已有特效"
        "effect_layer_not_supported" -> "当前图层不支持这项操作，请选择相应的二维图层"
        "effect_target_removed" -> "目标对象已变化，请重新选择图层后再发送"
        "attribute_static_only" -> "这个属性只支持静态修改"
        "attribute_has_existing_animation" -> "这个属性已有动画。可以指定时间修改关键帧，或明确取消动画后设为静态"
        "existing_animation" -> "这个属性已有动画，暂不覆盖手工关键帧"
        "no_animation_duration" -> "这个属性尚未设置动画时长，请先指定时长"
        "attribute_explicit_value_required", "attribute_invalid_value", "attribute_invalid_parameters" -> "请指定属性的明确数值、颜色或文字；数值需在属性允许范围内"
        "attribute_invalid_time" -> "请指定图层范围内的关键帧时间；最后一个关键帧不能直接删除"
        "attribute_key_not_removable" -> "请指定图层范围内的关键帧时间；最后一个关键帧不能直接删除"
        "attribute_no_owned_animation" -> "只能连续调整最近由 AI 创建的属性动画；已有动画请指定关键帧时间和值"
        "mask_requires_closed_path" -> "请说明路径形状、位置和尺寸；蒙版需要闭合路径"
        "mask_not_found" -> "目标对象已变化，请重新选择图层后再发送"
        "path_kind_required", "path_invalid_parameters" -> "请说明路径形状、位置和尺寸；蒙版需要闭合路径"
        "path_not_found" -> "目标对象已变化，请重新选择图层后再发送"
        "path_type_not_supported", "path_topology_mismatch" -> "这个路径的节点结构不适合此操作；可以明确指定已有节点或使用原生路径编辑"
        "path_invalid_keyframes" -> "这个路径的节点结构不适合此操作；可以明确指定已有节点或使用原生路径编辑"
        "insufficient_distinct_key_times" -> "时长太短，无法放下所需关键帧"
        "invalid_parameters" -> "请检查动画时长、幅度或圈数"
        "outside_visible_range" -> "调整后超出图层时长，请指定更短的动画时长"
        "invisible_target" -> "原透明度为 0，请先设置可见透明度"
        "fade_amplitude_not_supported" -> "淡入请调整时长；首版保持原透明度"
        "timeline_invalid_range", "timeline_outside_project", "timeline_trim_must_stay_inside_range" -> "调整超出工程或图层范围，请缩短时长或减少移动量"
        "timeline_root_layer_required", "timeline_group_layer_not_supported", "timeline_nested_effects_not_supported", "timeline_time_mapping_not_supported" -> "当前时间操作仅支持无父子级、无变速和嵌套效果的独立图层"
        "unsupported_time_or_parent" -> "请选择未变速且没有父级关联的图层"
        "glb_model_outside_playhead" -> "请显示模型图层并将播放头移到该图层范围内"
        "glb_ambiguous_model" -> "有多个 GLB 模型，请只选中要修改的模型"
        "glb_select_model" -> "请先选中要修改的 GLB 模型"
        "glb_material_select_slot" -> "请指定节点和材质序号，或明确修改全部材质"
        "glb_material_no_slot" -> "当前模型没有可编辑的受光材质"
        "glb_material_busy" -> "材质正在处理，请等待完成后再修改"
        "glb_material_resource" -> "请选择工程中名称唯一的图片或视频作为反射贴图"
        "glb_material_value" -> "请指定有效的高光强度、颜色或反射设置"
        "glb_material_failed" -> "当前材质无法应用此修改"
        "glb_material_render_failed" -> "当前材质无法应用此修改"
        "glb_material_timeout" -> "材质渲染确认超时"
        "mask_not_supported" -> "当前图层不支持这项操作，请选择相应的二维图层"
        "path_layer_required" -> "当前图层不支持这项操作，请选择相应的二维图层"
        "subtitle_cue_not_found" -> "未找到字幕，请指定序号或完整文字"
        "subtitle_cue_no_change" -> "字幕时间保持原值"
        "subtitle_cue_invalid_time" -> "请指定图层时间范围内的时间，并保持相邻字幕的顺序"
        "subtitle_cue_ambiguous" -> "多条字幕的文字相同，请指定序号"
        "subtitle_cue_select_layer" -> "请选中已使用字幕动画的文字图层"
        "subtitle_cue_cannot_merge" -> "请指定有下一条的字幕"
        "subtitle_cue_cannot_split" -> "这条字幕无法拆分"
        "no_source" -> "请先导入所需素材，或指定工程中已有的素材图层"
        "native_tool_unavailable" -> context.getString(R.string.ai_native_tool_unavailable)
        "cutout_unavailable" -> context.getString(R.string.ai_cutout_unavailable)
        "cutout_select_media" -> context.getString(R.string.ai_cutout_select_media)
        "cutout_select_video" -> context.getString(R.string.ai_cutout_select_video)
        "prompt_empty" -> context.getString(R.string.ai_editor_prompt_empty)
        "prompt_too_long" -> context.getString(R.string.ai_editor_prompt_too_long, 500)
        "target_mismatch" -> "目标对象已变化，请重新选择图层后再发送"
        "invalid_suggestion" -> "这条建议无法安全应用，请换个描述"
        "recognition_timeout" -> "理解超时，未应用修改。请稍后重试，系统会先核对原请求"
        "gateway_unavailable" -> "在线理解暂时不可用，请稍后重试，或直接输入常用动作"
        "recognition_cancelled" -> "已停止等待，未应用新的修改"
        else -> "操作未完成，请重试或换一种描述"
    }

}
