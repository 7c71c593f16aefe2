/*
 * Submits an AI edit prompt through a quote-then-charge exchange with the editor API and returns
 * the suggestion JSON through a callback. submitRequest validates the prompt and session on the
 * caller's thread, then claims an account slot so each account has at most one request in flight
 * across all instances. A background task reads or creates a pending record in a per-session
 * store, charges against the quote, persists the returned request id, and polls until a terminal
 * state. Keeping the pending record lets a later call resume with a GET instead of charging again,
 * and a 90-second monotonic deadline plus a 75-poll cap bound the work.
 */
package layout.aftereffects.ai

import layout.aftereffects.ai.AiBillingChecks.readMicros
import layout.aftereffects.ai.AiBillingChecks.readString
import layout.aftereffects.ai.AiBillingChecks.requireCnyMicroCurrency
import layout.aftereffects.ai.AiBillingChecks.requireSchemaVersion
import layout.aftereffects.ai.AiBillingChecks.sha256Hex
import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.elrirel.analytics.ProductAnalytics
import layout.ae.ai.motion.MotionRejected
import app.util2.ObjectSerializer
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal class AiCreditGateway(
    private val sessions: () -> ServerAiSession?,
    private val api: (ServerAiSession) -> EditorApi,
    private val stores: (ServerAiSession) -> AiDraftStore,
    private val execute: (Runnable) -> Unit,
    private val pause: () -> Unit,
    private val monotonicMs: () -> Long = { monotonicMillis() }
) : AiClient {
    // Wires the session provider, API client, pending store, shared executor and one-second sleep,
    // so tests can supply their own functions to the primary constructor.
    constructor(context: Context) : this(
        LoginSessionProvider::currentSession,
        ::EditorApiClient,
        { AiCreditPendingStore(context, it) },
        Companion::runOnExecutor,
        Companion::sleepOneSecond
    )

    // The callback runs on the caller's thread for validation, session and busy failures, and on
    // the executor thread otherwise; once cancelled, neither success nor failure is reported.
    override fun submitRequest(
        text: String,
        context: AiEditContext,
        callback: (Result<String>) -> Unit
    ): CancelHandle {
        val prompt = try {
            PromptValidator.validate(text)
        } catch (error: MotionRejected) {
            callback(Result.failure(error))
            return CancelHandle { }
        }
        val session = sessions.invoke()
        if (session == null || !session.isValid) {
            callback(Result.failure(AiBillingFailure("authentication_required", 401)))
            return CancelHandle { }
        }
        val operationId = ProductAnalytics.getUndoOperation()
        val cancelled = AtomicBoolean(false)
        val startedAt = monotonicMs.invoke()
        // Joining origin and userId with a newline keeps the same user id on two origins as
        // separate accounts.
        val accountKey = sha256Hex("${session.origin}\n${session.userId}")
        // Set.add returns false when the key is already present, so a concurrent second submit for
        // the account fails with 409 account_busy until the task's finally releases it.
        val inserted = synchronized(inFlightAccounts) { inFlightAccounts.add(accountKey) }
        if (!inserted) {
            callback(Result.failure(AiBillingFailure("account_busy", 409)))
            return CancelHandle { }
        }
        val task = Runnable {
            var pending: AiPending? = null
            var store: AiDraftStore? = null
            try {
                store = stores.invoke(session)
                checkDeadline(startedAt)
                val api = api.invoke(session)
                // This key ties a result to the selection and prompt; a resumed record carrying a
                // different key is rejected only after it settles.
                val contextKey = sha256Hex("${context.token}\n${context.selectionVersion}\n${context.fingerprint}\n$prompt")
                // An existing pending record skips the quote step and resumes that charge.
                pending = store.read()
                if (pending == null) {
                    if (cancelled.get()) return@Runnable
                    val quoteBody = JsonObject().apply {
                        addProperty("billingSchemaVersion", 1)
                        add("edit", JsonObject().apply {
                            addProperty("schemaVersion", 1)
                            addProperty("prompt", prompt)
                            add("context", JsonParser.parseString(ObjectSerializer.toJson(context)))
                            add(
                                "capabilities",
                                JsonParser.parseString(ObjectSerializer.toJson(OperationSchemas.getOperationNames()))
                            )
                        })
                    }
                    val quote = api.request("POST", "quotes", quoteBody)
                    requireSchemaVersion(quote)
                    requireCnyMicroCurrency(quote)
                    // Called only to validate the amount; the raw string is what gets stored as
                    // maximum.
                    readMicros(quote, "maximumChargeMicros")
                    if (cancelled.get()) return@Runnable
                    checkDeadline(startedAt)
                    pending = AiPending(
                        clientId = UUID.randomUUID().toString(),
                        quoteId = readString(quote, "quoteId"),
                        maximum = readString(quote, "maximumChargeMicros"),
                        contextKey = contextKey
                    )
                    // Persisted before the charge POST so the clientId and quoteId survive if this
                    // task ends before a request id is known.
                    store.write(pending)
                }
                val current = pending!!
                checkDeadline(startedAt)
                // A known request id means the charge was already sent, so it is fetched rather
                // than posted again.
                var response = if (current.requestId != null) {
                    api.request("GET", "requests/${current.requestId}")
                } else {
                    api.request("POST", "requests", current.chargeJson(), current.clientId)
                }
                requireSchemaVersion(response)
                requireCnyMicroCurrency(response.getAsJsonObject("billing"))
                val requestId = readString(response, "requestId")
                // Saving the id now makes any later attempt take the GET branch above.
                current.requestId = requestId
                store.write(current)
                operationId?.let { ProductAnalytics.linkOperation(it, requestId) }
                // Poll the request up to 75 times while it is still reserved or dispatching
                var paused = 0
                while (paused < 75) {
                    // While cancelled, each pass persists the flag and sends a cancel;
                    // already_settled falls back to fetching the final state.
                    if (cancelled.get() || current.cancelRequested) {
                        current.cancelRequested = true
                        store.write(current)
                        response = try {
                            api.request("POST", "requests/${current.requestId}/cancel", JsonObject())
                        } catch (error: AiBillingFailure) {
                            if (error.code != "already_settled") throw error
                            api.request("GET", "requests/${current.requestId}")
                        }
                        requireSchemaVersion(response)
                    }
                    requireCnyMicroCurrency(response.getAsJsonObject("billing"))
                    val state = readString(response, "state")
                    when (state) {
                        "SETTLED" -> {
                            // The record is removed before the checks, so a settled request is
                            // never resumed even when the result is rejected below.
                            store.remove(current.clientId)
                            if (cancelled.get()) return@Runnable
                            // cancelRequested can come from an earlier attempt's record, so a
                            // charge settled after that cancel is reported as a failure.
                            if (current.cancelRequested) throw AiBillingFailure("settled_after_cancel")
                            if (sessions.invoke() != session) throw AiBillingFailure("account_changed")
                            if (current.contextKey != contextKey) throw AiBillingFailure("recovered_stale_context")
                            val suggestion = response.getAsJsonObject("suggestion") ?: throw AiBillingFailure("result_expired")
                            callback(Result.success(suggestion.toString()))
                            return@Runnable
                        }
                        "CANCELLED", "RELEASED" -> {
                            store.remove(current.clientId)
                            // Without a terminalError code the failure defaults to
                            // request_released.
                            val code = response.getAsJsonObject("terminalError")?.get("code")?.asString ?: "request_released"
                            throw AiBillingFailure(code)
                        }
                        "RESERVED", "DISPATCH_INTENT" -> {
                            // The deadline is checked on both sides of the pause; with a
                            // one-second pause, 75 polls take about 75 s, inside the 90 s limit
                            // unless requests are slow.
                            checkDeadline(startedAt)
                            pause.invoke()
                            checkDeadline(startedAt)
                            response = api.request("GET", "requests/${current.requestId}")
                            requireSchemaVersion(response)
                            paused++
                        }
                        else -> throw AiBillingFailure("invalid_response")
                    }
                }
                // The pending record is kept here, so a later call resumes polling by GET.
                throw AiBillingFailure("request_pending")
            } catch (error: Exception) {
                try {
                    if (cancelled.get() && pending != null) {
                        pending.cancelRequested = true
                        store?.write(pending)
                    }
                    // Only failures before any request id exists, with one of these statuses or
                    // codes, discard the record; for example quote_expired lets the next call
                    // fetch a fresh quote, while other errors keep it for resumption.
                    if (error is AiBillingFailure &&
                        pending?.requestId == null &&
                        (error.status in setOf(400, 402, 404, 422) || error.code in setOf("quote_expired", "charge_limit_changed", "account_busy", "account_frozen"))
                    ) {
                        pending?.let { store?.remove(it.clientId) }
                    }
                } catch (_: Exception) {
                }
                // Errors thrown while updating the store are ignored so the original error still
                // reaches the callback.
                if (!cancelled.get()) callback(Result.failure(error))
            } finally {
                synchronized(inFlightAccounts) { inFlightAccounts.remove(accountKey) }
            }
        }
        try {
            execute.invoke(task)
        } catch (error: Exception) {
            // If the executor rejects the task, its finally does not run to release the account
            // slot, so the slot is released here.
            synchronized(inFlightAccounts) { inFlightAccounts.remove(accountKey) }
            if (!cancelled.get()) callback(Result.failure(error))
        }
        // Cancelling only sets the flag; the task notices it at its next check.
        return CancelHandle { cancelled.set(true) }
    }

    // Gives up once 90 seconds have passed since the request started
    private fun checkDeadline(startedAt: Long) {
        // With startedAt 1000 and now 91000 the difference is 90000, so it throws; sharing the
        // code request_pending with poll exhaustion keeps the pending record.
        if (monotonicMs.invoke() - startedAt >= 90_000) throw AiBillingFailure("request_pending")
    }

    companion object {
        /**
         * A cached pool creates threads as needed, so tasks for different accounts do not queue
         * behind one another.
         */
        private val executor: ExecutorService = Executors.newCachedThreadPool()
        /**
         * Shared by every instance and guarded by synchronizing on the set itself.
         */
        private val inFlightAccounts = mutableSetOf<String>()
        /**
         * nanoTime is monotonic, so changes to the wall clock cannot shorten or extend the
         * deadline.
         */
        private fun monotonicMillis(): Long = (System.nanoTime() / 1_000_000)
        private fun runOnExecutor(task: Runnable) = executor.execute(task)
        private fun sleepOneSecond() = Thread.sleep(1_000)
    }
}
