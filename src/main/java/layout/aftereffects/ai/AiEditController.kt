/*
 * Routes prompts typed into the floating AI panel to an edit on the current host. onSubmit
 * validates the prompt, then tries local parsers in a fixed order and applies the first match
 * synchronously. If none match, it sends the prompt to a gateway, or to a material task, and waits
 * with a timeout. Async results are posted to the main handler and dropped unless their captured
 * id still equals requestId, which every finish, timeout or cancel bumps. pendingTask,
 * pendingText, timeoutRunnable and the two analytics spans are shared state, cleared by whichever
 * path ends a request first. Most outcomes end in publishResult.
 */
package layout.aftereffects.ai

import android.os.Handler
import android.os.Looper
import ai.edit.SuggestionParser
import app.analytics.AttemptTrace as AnalyticsSession
import app.analytics.LayerFeatureTracker
import app.analytics.OperationSpan
import app.anim.LayerSelection
import com.elrirel.R
import com.elrirel.analytics.CreationAnalytics
import com.elrirel.analytics.ProductAnalytics
import com.elrirel.utils.UserAction
import java.net.SocketTimeoutException
import java.util.ConcurrentModificationException
import java.util.concurrent.TimeoutException
import layout.ae.ai.motion.MotionRejected

/**
 * hostProvider is re-queried on each use rather than cached, so the host can change between submit
 * and result. With billingUi null, credit prompts and billing-error handling do nothing.
 */
internal class AiEditController @JvmOverloads constructor(
    private val inputView: AiFloatingInputView,
    private val hostProvider: () -> AiEditHost?,
    private val billingUi: AiCreditUiCoordinator? = null
) : AiFloatingInputView.Callbacks {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null only while a gateway or material request is in flight; cancelPending uses this to
     * decide whether anything was pending.
     */
    private var pendingTask: CancelHandle? = null
    /**
     * The prompt of the in-flight request, given back to the input when that request is cancelled.
     */
    private var pendingText: String? = null
    // Incremented whenever a request finishes or is dropped, so late callbacks are ignored.
    private var requestId = 0L
    private var disposed = false
    /**
     * Tracks the recognition and apply steps of one submission and is cleared once a path finishes
     * it, so a later path cannot finish it again.
     */
    private var attemptAnalytics: AnalyticsSession? = null
    private var totalAnalytics: OperationSpan? = null
    /**
     * Fixed for the controller's lifetime and attached to every ai_submit event, while operationId
     * is replaced on each submit.
     */
    private val entryOperationId = ProductAnalytics.newUuid()
    private var operationId = entryOperationId

    /**
     * Selection changes only post a refresh; refreshIfActive drops it if the controller was
     * disposed in between.
     */
    private val listener = LayerSelection.SelectionListener { _, _ ->
        mainHandler.post { refreshIfActive() }
    }

    /**
     * Holds the single scheduled timeout so that cancelTimeout can remove it before a new one
     * replaces it.
     */
    var timeoutRunnable: Runnable? = null

    /**
     * dispose undoes both registrations made here.
     */
    init {
        inputView.callbacks = this
        LayerSelection.getInstance().listeners.addListener(listener)
        refreshScope()
    }

    override fun onOpen() {
        ProductAnalytics.trackEvent("ai_entry", entryOperationId)
        refreshScope()
    }

    override fun onSubmit(text: String) {
        if (disposed) return
        // A rejected prompt returns before cancelPending, so any request already in flight keeps
        // running; the failure is recorded as a separate prepare operation.
        val native = try {
            PromptValidator.validate(text)
        } catch (error: MotionRejected) {
            CreationAnalytics.startOperation("ai", "prepare", ProductAnalytics.getCreationSessionId())
                .finishWithReason("failure", "invalid_input")
            return inputView.showResult(AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, error.code))
        }

        // A previous pending request is cancelled before new spans start, so it is recorded as
        // cancelled and its late callbacks fail the id check.
        cancelPending(restorePreviousText = false, showCancelledResult = false)
        totalAnalytics = CreationAnalytics.startOperation("ai", "total", ProductAnalytics.getCreationSessionId())
        operationId = ProductAnalytics.newUuid()
        attemptAnalytics = ProductAnalytics.newAttempt("ai", operationId).apply { startStep("recognition") }
        ProductAnalytics.setUndoOperation(operationId)
        ProductAnalytics.trackEvent("ai_submit", operationId, mapOf("attempt_id" to attemptAnalytics!!.attemptId(), "entry_operation_id" to entryOperationId))
        // The spans opened just above are closed by publishResult as STALE_CONTEXT.
        val editor = hostProvider() ?: run {
            publishResult(AiEditResult(AiEditStatus.STALE_CONTEXT))
            return
        }
        // The parsers run in this order and the first match wins. A prompt that both the cutout
        // parser and the native-tool parser accept opens the cutout.
        AiCutoutIntent.parse(native)?.let { intent ->
            attemptAnalytics?.endStep("success")
            attemptAnalytics?.startStep("apply")
            val result = editor.openCutout(intent)
            // The prompt is put back only when the tool did not open, and the panel closes only
            // after the result is shown.
            if (result.status != AiEditStatus.TOOL_OPENED) inputView.fillPromptIfEmpty(text)
            publishResult(result)
            if (result.status == AiEditStatus.TOOL_OPENED) inputView.closePanel()
            return
        }
        (AiSubtitleTimingIntent.parse(native) ?: AiEditorSettingIntent.parse(native))?.let { intent ->
            attemptAnalytics?.endStep("success")
            attemptAnalytics?.startStep("apply")
            val before = editor.topAction()
            // A result with message subtitle_cue_no_change becomes status NO_CHANGE. A subtitle
            // cue with message no_matching_target keeps its status but gets the message
            // subtitle_cue_select_layer.
            val result = editor.applyAttributeSetting(intent, native).let { r ->
                when {
                    r.message == "subtitle_cue_no_change" -> r.copy(status = AiEditStatus.NO_CHANGE)
                    intent.key == "textMotion/subtitle/cue" && r.message == "no_matching_target" -> r.copy(message = "subtitle_cue_select_layer")
                    else -> r
                }
            }
            if (result.status !in setOf(AiEditStatus.APPLIED, AiEditStatus.NO_CHANGE)) inputView.fillPromptIfEmpty(text)
            // before is compared with the top action in publishResult to tell whether this edit
            // added a new undo entry.
            publishResult(result, editor, before)
            return
        }
        AiGlbMaterialIntent.parse(native)?.let { intent -> return runMaterialIntent(editor, intent, text) }
        ScaleRotateCommand.parser.parse(native)?.let { intent ->
            attemptAnalytics?.endStep("success")
            attemptAnalytics?.startStep("apply")
            val before = editor.topAction()
            val result = editor.applyDirectIntent(intent, native)
            if (result.status != AiEditStatus.APPLIED) inputView.fillPromptIfEmpty(text)
            publishResult(result, editor, before)
            return
        }
        val nativeTool = AiNativeEditorTool.parse(native)
        if (nativeTool != null) {
            attemptAnalytics?.endStep("success")
            attemptAnalytics?.startStep("apply")
            val result = editor.openNativeTool(nativeTool)
            if (result.status != AiEditStatus.TOOL_OPENED) inputView.fillPromptIfEmpty(text)
            publishResult(result)
            if (result.status == AiEditStatus.TOOL_OPENED) inputView.closePanel()
            return
        }
        // A prompt that already parses as a suggestion is applied locally, without the gateway.
        if (SuggestionParser.parseSuggestion(native) != null) {
            attemptAnalytics?.endStep("success")
            attemptAnalytics?.startStep("apply")
            return runDirectPrompt(editor, native)
        }

        // Any exception from the lookup counts as having no gateway.
        val gateway = try {
            GatewayProvider.getGateway(inputView.context)
        } catch (e: Exception) {
            null
        }
        // Without a gateway the prompt is applied locally.
        if (gateway == null) {
            attemptAnalytics?.endStep("success")
            attemptAnalytics?.startStep("apply")
            return runDirectPrompt(editor, native)
        }
        // If building the context throws, STALE_CONTEXT is returned before requestId is bumped or
        // the waiting state is shown.
        val context = try {
            editor.buildContext(native)
        } catch (e: ConcurrentModificationException) {
            return publishResult(AiEditResult(AiEditStatus.STALE_CONTEXT, "editor_changed"))
        }
        // If requestId is 4, this request gets id 5. A later cancel sets requestId to 6, so a
        // callback or timeout still carrying 5 is ignored.
        val id = ++requestId
        pendingText = text
        inputView.setWaiting(true)
        val timeout = Runnable { onRecognitionTimeout(id, text) }
        mainHandler.postDelayed(timeout, 90_000L)
        timeoutRunnable = timeout
        pendingTask = try {
            // The callback only posts; all state changes happen in handleGatewayResult on the main
            // looper.
            gateway.submitRequest(native, context) { result ->
                onGatewayResult(id, editor, context, text, result)
            }
        } catch (e: Exception) {
            // Both spans are finished and nulled before cancelPending. hadPending is true there
            // because pendingText is set, but the spans are already null, so the failure is not
            // also recorded as a cancel.
            attemptAnalytics?.finish("failure", "ai_error", mapOf("error_code" to "gateway_unavailable"))
            attemptAnalytics = null
            totalAnalytics?.finishWithReason("failure", "gateway_unavailable")
            totalAnalytics = null
            cancelPending(restorePreviousText = false, showCancelledResult = false)
            inputView.fillPromptIfEmpty(text)
            return publishResult(AiEditResult(AiEditStatus.FAILED, "gateway_unavailable"))
        }
    }

    override fun onCredits() {
        billingUi?.showInsufficientCredits()
    }

    override fun onPreview() {
        // Any pending request is cancelled first, then the host applies a fixed preview prompt.
        cancel()
        hostProvider()?.let { publishResult(it.applyNaturalLanguage("预览")) }
    }

    override fun onClose() {
        hostProvider()?.revealLastFocus()
    }

    override fun cancel() {
        // The prompt is restored and a recognition_cancelled result is shown only if something was
        // pending.
        cancelPending(restorePreviousText = true, showCancelledResult = true)
    }

    private fun onGatewayResult(
        id: Long,
        editor: AiEditHost,
        context: AiEditContext,
        text: String,
        result: Result<String>
    ) {
        mainHandler.post { handleGatewayResult(id, editor, context, text, result) }
    }

    private fun handleGatewayResult(
        id: Long,
        editor: AiEditHost,
        context: AiEditContext,
        text: String,
        result: Result<String>
    ) {
        // Rejects results from a disposed controller or from a request that was cancelled, timed
        // out or superseded.
        if (disposed || id != requestId) return
        cancelTimeout()
        // Bumped here so the same id cannot be handled twice.
        requestId++
        pendingText = null
        pendingTask = null
        // Uses an identity check, so a replaced host counts as stale even when its context would
        // still match.
        if (hostProvider() !== editor || !editor.isContextCurrent(context)) {
            inputView.fillPromptIfEmpty(text)
            return publishResult(AiEditResult(AiEditStatus.STALE_CONTEXT, "editor_changed"))
        }
        result.exceptionOrNull()?.let { error ->
            if (error is AiBillingFailure) {
                inputView.setWaiting(false)
                inputView.fillPromptIfEmpty(text)
                inputView.showFeedback(AiCreditUiCoordinator.errors.getErrorMessage(error.code))
                val timeout = error.code == "request_pending" || error.status == 408 || error.status == 504
                attemptAnalytics?.finish(if (timeout) "timeout" else "failure", "ai_error", mapOf("error_code" to "billing_failure"))
                totalAnalytics?.finishWithReason(if (timeout) "timeout" else "failure", when {
                    timeout -> "timed_out"
                    error.code == "insufficient_credits" -> "quota_insufficient"
                    else -> "request_failed"
                })
                totalAnalytics = null
                return billingUi?.handleBillingError(error) ?: Unit
            }
            inputView.fillPromptIfEmpty(text)
            // Other errors fall through to the mapping below. A socket or timeout exception
            // additionally closes the attempt as timeout first.
            if (error is SocketTimeoutException || error is TimeoutException) attemptAnalytics?.finish("timeout", "ai_error", mapOf("error_code" to "recognition_timeout"))
        }
        if (result.isSuccess) {
            attemptAnalytics?.endStep("success")
            attemptAnalytics?.startStep("apply")
        }
        val before = editor.topAction()
        // On success a null body is applied as an empty suggestion. A MotionRejected error becomes
        // NEEDS_CLARIFICATION with its code, and every other error becomes FAILED
        // gateway_unavailable.
        val edit = when {
            result.isSuccess -> editor.applySuggestion(context, result.getOrNull().orEmpty())
            result.exceptionOrNull() is MotionRejected -> AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, (result.exceptionOrNull() as MotionRejected).code)
            else -> AiEditResult(AiEditStatus.FAILED, "gateway_unavailable")
        }
        // The prompt is given back unless the edit applied, started a preview or changed nothing.
        if (edit.status !in setOf(AiEditStatus.APPLIED, AiEditStatus.PREVIEW_STARTED, AiEditStatus.NO_CHANGE)) inputView.fillPromptIfEmpty(text)
        publishResult(edit, editor, before)
    }

    private fun onRecognitionTimeout(id: Long, text: String) {
        if (disposed || id != requestId) return
        // Both spans are finished as timeout and nulled before cancelPending, so the request is
        // not recorded as cancelled as well.
        attemptAnalytics?.finish("timeout", "ai_error", mapOf("error_code" to "recognition_timeout"))
        attemptAnalytics = null
        totalAnalytics?.finishWithReason("timeout", "timed_out")
        totalAnalytics = null
        cancelPending(restorePreviousText = false, showCancelledResult = false)
        inputView.fillPromptIfEmpty(text)
        publishResult(AiEditResult(AiEditStatus.FAILED, "recognition_timeout"))
    }

    private fun runMaterialIntent(editor: AiEditHost, intent: AiGlbMaterialIntent, text: String) {
        attemptAnalytics?.endStep("success")
        attemptAnalytics?.startStep("apply")
        val before = editor.topAction()
        val id = ++requestId
        pendingText = text
        // Material requests use their own waiting label and a 45-second timeout instead of 90
        // seconds.
        inputView.setWaiting(true, R.string.ai_glb_applying)
        val callback: (AiEditResult) -> Unit = { result -> onGlbResult(id, editor, before, text, result) }
        val timeout = Runnable { onGlbTimeout(id, text) }
        mainHandler.postDelayed(timeout, 45_000L)
        timeoutRunnable = timeout
        pendingTask = try {
            executeIntent(editor, intent, callback)
        } catch (e: Exception) {
            // If starting the task throws, the failure still goes through the posted, id-checked
            // path, so it is handled like a normal result.
            callback(AiEditResult(AiEditStatus.FAILED, "glb_material_failed"))
            null
        }
    }

    private fun onGlbResult(id: Long, editor: AiEditHost, before: UserAction?, text: String, result: AiEditResult) {
        mainHandler.post { handleGlbResult(id, result, text, editor, before) }
    }

    private fun handleGlbResult(id: Long, result: AiEditResult, text: String, editor: AiEditHost, before: UserAction?) {
        if (disposed || id != requestId) return
        cancelTimeout()
        requestId++
        pendingText = null
        pendingTask = null
        if (result.status !in setOf(AiEditStatus.APPLIED, AiEditStatus.NO_CHANGE)) inputView.fillPromptIfEmpty(text)
        publishResult(result, editor, before)
    }

    /**
     * Unlike the recognition timeout, this path leaves the spans to publishResult. There FAILED
     * with glb_material_timeout finishes the total span as processing_failed and the attempt with
     * error_code edit_not_applied.
     */
    private fun onGlbTimeout(id: Long, text: String) {
        if (disposed || id != requestId) return
        val task = pendingTask
        pendingTask = null
        pendingText = null
        requestId++
        cancelTimeout()
        // Errors from cancelling the task are ignored so that the timeout is still published.
        runCatching { task?.cancel() }
        inputView.fillPromptIfEmpty(text)
        publishResult(AiEditResult(AiEditStatus.FAILED, "glb_material_timeout"))
    }

    /**
     * The host applies the prompt synchronously; before is captured first so that publishResult
     * can detect a new undo entry.
     */
    private fun runDirectPrompt(editor: AiEditHost, native: String) {
        val before = editor.topAction()
        publishResult(editor.applyNaturalLanguage(native), editor, before)
    }

    private fun publishResult(result: AiEditResult, editor: AiEditHost? = null, previousAction: UserAction? = null) {
        // The message undone takes priority: an APPLIED undo is reported as ai_result, and the
        // span finishes as success without emitting apply or linking an undo entry.
        val event = when {
            result.message == "undone" -> "ai_result"
            result.status == AiEditStatus.APPLIED -> "ai_apply"
            result.status == AiEditStatus.FAILED || result.status == AiEditStatus.STALE_CONTEXT || result.status == AiEditStatus.NEEDS_CLARIFICATION -> "ai_error"
            else -> "ai_result"
        }
        // For example, FAILED with gateway_unavailable gives event ai_error, attempt status
        // failure and error_code gateway_unavailable. FAILED with any unlisted message gives
        // error_code edit_not_applied, and recognition_timeout always gives status timeout.
        attemptAnalytics?.finish(when { result.message == "recognition_timeout" -> "timeout"; event == "ai_error" -> "failure"; else -> "success" }, event, if (event == "ai_error") mapOf("error_code" to (result.message?.takeIf { it in setOf("recognition_timeout", "gateway_unavailable", "editor_changed", "root_editor_required") } ?: "edit_not_applied")) else emptyMap())
        totalAnalytics?.let { operation ->
            when (result.status) {
                AiEditStatus.APPLIED -> {
                    if (result.message != "undone") {
                        operation.emit("apply")
                        // Only a new undo entry created by this edit is linked to the span.
                        editor?.topAction()?.takeUnless { it === previousAction }?.let {
                            LayerFeatureTracker.registerTrace(it, operation)
                        }
                    }
                    operation.finishWithReason("success")
                }
                AiEditStatus.FAILED -> when (result.message) {
                    "recognition_timeout" -> operation.finishWithReason("timeout", "timed_out")
                    "gateway_unavailable" -> operation.finishWithReason("failure", "gateway_unavailable")
                    else -> operation.finishWithReason("failure", "processing_failed")
                }
                AiEditStatus.STALE_CONTEXT, AiEditStatus.CONFLICT, AiEditStatus.GROUP_ACTIVE, AiEditStatus.RESULT_EXPIRED, AiEditStatus.SESSION_STOPPED -> operation.finishWithReason("failure", "context_changed")
                // A message such as unsupported_color or blur_not_supported is reported as
                // unsupported_action; any other message is reported as needs_clarification.
                AiEditStatus.NEEDS_CLARIFICATION -> operation.finishWithReason("failure", if (result.message.orEmpty().let { it.startsWith("unsupported_") || it.endsWith("_not_supported") }) "unsupported_action" else "needs_clarification")
                AiEditStatus.PREVIEW_STARTED -> { operation.emit("preview"); operation.finishWithReason("success", "preview_only") }
                AiEditStatus.NO_CHANGE -> operation.finishWithReason("success", "no_change")
                AiEditStatus.TOOL_OPENED -> operation.finishWithReason("success", "preview_only")
                else -> operation.finishWithReason("failure", "unsupported_action")
            }
        }
        // The total span is cleared whatever the status, so later paths for this submission skip
        // it.
        totalAnalytics = null
        inputView.showResult(result)
        refreshScope()
    }

    private fun cancelPending(restorePreviousText: Boolean, showCancelledResult: Boolean) {
        val previous = pendingText
        // hadPending is read before the fields are cleared. requestId is bumped even when nothing
        // was pending, so any callback still in flight is dropped.
        val hadPending = pendingText != null || pendingTask != null
        requestId++
        cancelTimeout()
        val task = pendingTask
        pendingTask = null
        pendingText = null
        inputView.setWaiting(false)
        try {
            task?.cancel()
        } catch (e: Exception) {
        }
        // Spans are closed as cancelled only when a request was pending; cancelling while idle
        // records nothing.
        if (hadPending) {
            attemptAnalytics?.finish("cancel", "ai_cancel")
            totalAnalytics?.finishWithReason("cancel", "cancelled")
            totalAnalytics = null
        }
        if (restorePreviousText && previous != null) inputView.fillPromptIfEmpty(previous)
        // dispose sets disposed before calling cancel, so disposing never shows a cancelled
        // result.
        if (showCancelledResult && hadPending && !disposed) {
            inputView.showResult(AiEditResult(AiEditStatus.FAILED, "recognition_cancelled"))
        }
    }

    private fun cancelTimeout() {
        timeoutRunnable?.let(mainHandler::removeCallbacks)
        timeoutRunnable = null
    }

    private fun refreshIfActive() {
        if (!disposed) refreshScope()
    }

    private fun refreshScope() {
        val editor = hostProvider()
        // When no host is available, both the scope label and the hint fall back to fixed loading
        // or unavailable texts.
        inputView.setScope(editor?.describeSelection() ?: "工程加载中")
        inputView.setPromptHint(editor?.hint() ?: inputView.context.getString(R.string.ai_editor_hint_unavailable))
    }

    fun dispose() {
        // disposed is set first so that the result handlers and refreshes already posted return
        // early. removeCallbacksAndMessages then drops every posted runnable, including the
        // pending timeout.
        disposed = true
        cancel()
        mainHandler.removeCallbacksAndMessages(null)
        LayerSelection.getInstance().listeners.removeListener(listener)
        inputView.callbacks = null
    }
}
