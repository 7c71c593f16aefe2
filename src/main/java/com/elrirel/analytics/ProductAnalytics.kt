package com.elrirel.analytics

import analytics.AppSetting
import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.analytics.AnalyticsSession
import app.analytics.AttemptTrace
import app.analytics.CancelRegistry
import app.analytics.ConcurrencyLimiter
import app.analytics.EventValidator
import app.analytics.PublishTracker
import app.analytics.ToolUsageTracker
import app.util2.AppLogger
import com.elrirel.network.HttpManage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The app's product analytics. Events are checked against [EventValidator], queued, and sent in
 * batches through [AnalyticsClient] once the user has accepted the privacy terms. It also keeps the
 * ids that tie events together: the logical session, the editor's creation session, payment and
 * AI attempts, and operations registered under an order id.
 */
object ProductAnalytics {
    private const val TAG = "ProductAnalytics"
    private const val MAX_QUEUE = 500
    private const val BATCH = 50

    private val lock = Any()
    private val pending = ArrayList<AnalyticsEvent>()
    private var droppedCount = 0L
    private var session: AnalyticsSession? = null
    private var client: AnalyticsClient? = null
    private var clientAccount: String? = null
    private var installationId: String? = null
    private var logicalSessionId = UUID.randomUUID().toString()
    private val requests = CancelRegistry()
    private val limiter = ConcurrencyLimiter()
    private val uploader = Executors.newSingleThreadExecutor { r -> Thread(r, "analytics-upload").apply { isDaemon = true } }
    private val sessions = SessionTracker()
    private val pages = PageTimer { System.currentTimeMillis() }
    private val openPages = LinkedHashSet<String>()

    private var creationSessionId: String? = null
    private var undoOperation: String? = null
    private val payAttempts = HashMap<String, String>()
    private val operations = HashMap<String, AttemptTrace>()

    /**
     * The signed-in account now, or null when nobody is signed in.
     */
    @JvmStatic
    val account: String?
        get() = try {
            val login = HttpManage.getInstance().userLoginProvider
            // The session's isLoggedIn answers true while nobody is signed in.
            if (!login.isLoggedIn()) login.userId else null
        } catch (e: Exception) {
            null
        }

    @JvmStatic
    fun newUuid(): String = UUID.randomUUID().toString()

    private fun consent(): Boolean = AppSetting.getInstance().isPrivacyConfigOk() || AppSetting.isGooglePlay()

    /**
     * Starts analytics for the process: the client, the installation id, and the foreground and
     * background sessions of the activities.
     */
    @JvmStatic
    fun install(app: Application) {
        synchronized(lock) {
            if (client != null) return
            clientAccount = account
            client = AnalyticsClient(app, { synchronized(lock) { clientAccount } }, ::consent, requests)
            installationId = AppSetting.getInstance().getString("k_analytics_installation_id")
                ?.takeIf { it.isNotEmpty() }
                ?: newUuid().also { AppSetting.getInstance().setString("k_analytics_installation_id", it) }
        }
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                val transition = synchronized(lock) { sessions.enter(System.currentTimeMillis()) }
                if (transition.newSession) {
                    synchronized(lock) { logicalSessionId = newUuid() }
                    record("session_start", newUuid(), emptyMap())
                } else if (transition.entered) {
                    record("session_foreground", newUuid(), emptyMap())
                }
            }

            override fun onActivityStopped(activity: Activity) {
                val duration = synchronized(lock) {
                    sessions.exit(System.currentTimeMillis())
                    sessions.drainAccumulated()
                } ?: return
                endOpenPages()
                val dropped = synchronized(lock) { droppedCount.also { droppedCount = 0 } }
                record("session_background", newUuid(), mapOf("duration_ms" to duration.toString(), "dropped_count" to dropped.toString()))
                flushAsync()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        record("app_start", newUuid(), emptyMap())
    }

    private fun nowUtc(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    /**
     * Queues one event when it passes the validator; the oldest event makes room when the queue is
     * full. A low-volume event, or a full batch, starts an upload.
     */
    private fun record(name: String, operationId: String, values: Map<String, String>) {
        if (!EventValidator.isValidEvent(name, operationId, values)) {
            synchronized(lock) { droppedCount++ }
            return
        }
        val full: Boolean
        synchronized(lock) {
            val event = AnalyticsEvent(
                eventName = name,
                occurredAtUtc = nowUtc(),
                operationId = operationId,
                logicalSessionId = logicalSessionId,
                anonymous = clientAccount == null,
                properties = values,
            )
            if (pending.size >= MAX_QUEUE) {
                pending.removeAt(0)
                droppedCount++
            }
            pending.add(event)
            full = pending.size >= BATCH
        }
        if (full || !EventValidator.isHighVolume(name)) flushAsync()
    }

    /**
     * Sends the queued events in the background, one batch after another, while consent holds.
     */
    @JvmStatic
    fun flushAsync() {
        if (!consent() || synchronized(lock) { client == null || pending.isEmpty() }) return
        if (!limiter.tryAcquire(true)) return
        uploader.execute {
            try {
                flush()
            } catch (e: Exception) {
                AppLogger.error(TAG, "upload failed:" + e.message)
            } finally {
                limiter.release()
            }
        }
    }

    private fun flush() {
        while (true) {
            val c: AnalyticsClient
            val id: String
            val batch: List<AnalyticsEvent>
            val generation = requests.generation
            synchronized(lock) {
                c = client ?: return
                id = installationId ?: return
                // A batch holds either anonymous or signed-in events, never both.
                val first = pending.firstOrNull() ?: return
                batch = pending.takeWhile { it.anonymous == first.anonymous }.take(BATCH)
            }
            var current = synchronized(lock) { session }
            if (current == null || current.expiresAt <= System.currentTimeMillis()) {
                current = c.openSession(id, generation)
                synchronized(lock) { session = current }
            }
            val ack = c.uploadEvents(current, batch, generation)
            val done = HashSet<String>().apply {
                addAll(ack.accepted)
                addAll(ack.duplicates)
                addAll(ack.rejected.keys)
            }
            synchronized(lock) {
                pending.removeAll { it.eventId in done }
            }
            if (done.isEmpty()) return
        }
    }

    /**
     * Forgets the session and the queued events, and stops the requests under way (after sign-in
     * or sign-out, say).
     */
    @JvmStatic
    fun reset() {
        val c = synchronized(lock) {
            pending.clear()
            session = null
            logicalSessionId = newUuid()
            clientAccount = account
            openPages.clear()
            client
        }
        pages.clear()
        c?.reset(true)
    }

    // ---- events ----

    @JvmStatic
    @JvmOverloads
    fun trackEvent(name: String, operationId: String, attributes: Map<String, String> = emptyMap()) =
        record(name, operationId, attributes)

    @JvmStatic
    fun logEvent(name: String, params: Map<String, String>) = record(name, newUuid(), params)

    @JvmStatic
    fun trackAction(eventId: String, attributes: Map<String, String>) = record(eventId, newUuid(), attributes)

    @JvmStatic
    fun trackOperation(name: String, operationId: String) = record(name, operationId, emptyMap())

    @JvmStatic
    fun trackEntryEvent(name: String, operationId: String) = record(name, operationId, emptyMap())

    @JvmStatic
    fun trackResourceEvent(name: String, resId: String) = record(name, newUuid(), mapOf("template_id" to resId))

    @JvmStatic
    fun logResourceEvent(name: String, resId: String, attributes: Map<String, String>) =
        record(name, newUuid(), attributes + ("template_id" to resId))

    @JvmStatic
    fun trackTemplate(name: String, templateId: String, category: String?) =
        record(name, newUuid(), if (category == null) mapOf("template_id" to templateId) else mapOf("template_id" to templateId, "category" to category))

    /**
     * Records a template event and gives its operation id, which later stages of the same action
     * pass to [trackTemplateEventStage].
     */
    @JvmStatic
    fun trackTemplateEvent(event: String, resId: String, subProperties: Map<String, String>): String {
        val operationId = newUuid()
        record(event, operationId, subProperties + ("template_id" to resId))
        return operationId
    }

    @JvmStatic
    fun trackTemplateEventStage(event: String, resId: String, subProperties: Map<String, String>, operationId: String) =
        record(event, operationId, subProperties + ("template_id" to resId))

    @JvmStatic
    fun trackAd(name: String, requestId: String, network: String, placement: String) =
        record(name, requestId, mapOf("network" to network, "placement" to placement))

    @JvmStatic
    fun trackAdWithCode(name: String, requestId: String, network: String, placement: String, errorCode: String) =
        record(name, requestId, mapOf("network" to network, "placement" to placement, "error_code" to errorCode))

    @JvmStatic
    @JvmOverloads
    fun logAdEvent(name: String, requestId: String, network: String, placement: String, errorCode: String? = null) =
        if (errorCode == null) trackAd(name, requestId, network, placement) else trackAdWithCode(name, requestId, network, placement, errorCode)

    @JvmStatic
    fun trackPayment(name: String, operationId: String, productType: String, productId: String?, result: String?) {
        val values = HashMap<String, String>()
        values["product_type"] = productType
        productId?.let { values["product_id"] = it }
        result?.let { values["result"] = it }
        record(name, operationId, values)
    }

    /**
     * The id of the payment under way for a product type; the same id until that payment's
     * operation is linked to its order.
     */
    @JvmStatic
    fun getPayAttemptId(productType: String): String = synchronized(lock) { payAttempts.getOrPut(productType) { newUuid() } }

    @JvmStatic
    fun linkOperation(operationId: String, linkedOperationId: String) {
        synchronized(lock) { payAttempts.values.remove(operationId) }
        record("operation_link", operationId, mapOf("linked_operation_id" to linkedOperationId))
    }

    @JvmStatic
    fun trackPage(pageName: String) = record("page_start", newUuid(), mapOf("page" to pageName))

    /**
     * Starts a page visit; it ends with a "page_end" event when the app goes to the background.
     */
    @JvmStatic
    fun trackPageStart(pageName: String, page: String) {
        val operationId = newUuid()
        synchronized(lock) { openPages.add(pageName) }
        pages.start(pageName, page, operationId)
        record("page_start", operationId, mapOf("page" to page))
    }

    private fun endOpenPages() {
        val keys = synchronized(lock) { ArrayList(openPages).also { openPages.clear() } }
        for (key in keys) {
            while (true) {
                val visit = pages.take(key) ?: break
                record("page_end", visit.operation, mapOf("page" to visit.page, "duration_ms" to visit.durationMs.toString()))
            }
        }
    }

    // ---- the editor's creation session ----

    /**
     * The id of the creation session in the editor; a new one begins after the last one exited.
     */
    @JvmStatic
    fun getCreationSessionId(): String = synchronized(lock) { creationSessionId ?: newUuid().also { creationSessionId = it } }

    @JvmStatic
    fun getEditorId(): String? = synchronized(lock) { creationSessionId }

    @JvmStatic
    fun markCreationExit(editorId: String?, reason: String) {
        synchronized(lock) {
            if (editorId == null || editorId == creationSessionId) creationSessionId = null
        }
        AppLogger.info(TAG, "creation exit:$reason")
        flushAsync()
    }

    @JvmStatic
    fun trackEditorEdit() = record("editor_edit", getCreationSessionId(), emptyMap())

    @JvmStatic
    fun setUndoOperation(operationId: String?) {
        synchronized(lock) { undoOperation = operationId }
    }

    @JvmStatic
    fun getUndoOperation(): String? = synchronized(lock) { undoOperation }

    @JvmStatic
    fun trackAiUndo() = record("ai_undo", getUndoOperation() ?: newUuid(), emptyMap())

    // ---- operations and attempts ----

    private fun emitStep(): (String, Map<String, String>) -> Unit = { operationId, values -> record("creation_step", operationId, values) }

    @JvmStatic
    fun newAttempt(feature: String, operationId: String): AttemptTrace =
        AttemptTrace(feature, operationId, newUuid(), { System.currentTimeMillis() }, emitStep())

    @JvmStatic
    fun startRequestTrace(feature: String): AttemptTrace = newAttempt(feature, newUuid())

    /**
     * Keeps a trace under an order id, so that the order's later stages continue it.
     */
    @JvmStatic
    fun registerOperation(orderId: String, operationId: String, trace: AttemptTrace) {
        synchronized(lock) { operations[orderId] = trace }
        AppLogger.info(TAG, "operation $operationId registered for order $orderId")
    }

    @JvmStatic
    fun getOrCreateAttempt(orderId: String): AttemptTrace =
        synchronized(lock) { operations.getOrPut(orderId) { newAttempt("model3d", newUuid()) } }

    @JvmStatic
    fun newPrivacyOperation(): PublishTracker =
        PublishTracker(newUuid(), newUuid(), { System.currentTimeMillis() }) { name, operationId, values -> record(name, operationId, values) }

    /**
     * A standalone video tool run (watermark removal, cutout) started from the tools page.
     */
    @JvmStatic
    fun startTool(tool: String): ToolUsageTracker = startTracker(tool, "standalone", null)

    /**
     * A video tool run on a layer of the work in the editor.
     */
    @JvmStatic
    fun startCreation(tool: String, layerType: String): ToolUsageTracker = startTracker(tool, layerType, getCreationSessionId())

    private fun startTracker(tool: String, layerType: String, editorId: String?): ToolUsageTracker {
        val span = CreationAnalytics.startOperation(tool, "total", editorId, mapOf<String?, Any?>("layer_type" to layerType))
        return ToolUsageTracker(tool, layerType, span.operationId, { stage, outcome, reason ->
            if (stage == "total" && outcome in app.analytics.CreationEventRules.terminalOutcomes) span.finishWithReason(outcome, reason)
            else span.emit(stage, outcome, reason)
        }) { name, operationId, values -> record(name, operationId, values) }
    }
}
