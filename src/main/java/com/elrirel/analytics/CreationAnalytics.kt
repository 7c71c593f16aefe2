package com.elrirel.analytics

import app.analytics.OperationSpan
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException

/**
 * Timings of creation work (tools, saves, exports, AI edits, requests): each operation is an
 * [OperationSpan] whose steps go out as "creation_step" events of [ProductAnalytics].
 */
object CreationAnalytics {
    private fun newSpan(feature: String, stage: String, editorId: String?, dimensions: Map<String, String>) =
        OperationSpan(ProductAnalytics.newUuid(), feature, stage, editorId, dimensions, { System.currentTimeMillis() }) { operationId, values ->
            ProductAnalytics.trackEvent("creation_step", operationId, values)
        }

    @JvmStatic
    @JvmOverloads
    fun startOperation(feature: String, stage: String, editorId: String?, dimensions: Map<String?, Any?> = emptyMap()): OperationSpan {
        val values = HashMap<String, String>()
        for ((key, value) in dimensions) {
            if (key != null && value != null) values[key] = value.toString()
        }
        return newSpan(feature, stage, editorId, values)
    }

    @JvmStatic
    fun startSpan(feature: String, stage: String, editorId: String?, dimensions: Map<String, String>): OperationSpan =
        newSpan(feature, stage, editorId, dimensions)

    @JvmStatic
    fun startEditorTrace(feature: String, stage: String, editorId: String, attributes: Map<String, String>): OperationSpan =
        newSpan(feature, stage, editorId, attributes)

    @JvmStatic
    fun startTrace(feature: String, stage: String): OperationSpan = newSpan(feature, stage, null, emptyMap())

    /**
     * Ends an output-writing span: a cancel wins, a success counts only when the output file is
     * there and not empty, anything else fails with [failureReason].
     */
    @JvmStatic
    fun reportOutcome(span: OperationSpan, success: Boolean, cancelled: Boolean, outputPath: String?, failureReason: String) {
        when {
            cancelled -> span.finishWithReason("cancel", "user_cancel")
            success && outputPath != null && File(outputPath).let { it.isFile && it.length() > 0 } -> span.finish("success")
            success -> span.finishWithReason("failure", "output_missing")
            else -> span.finishWithReason("failure", failureReason)
        }
    }

    /**
     * A short reason for an error: cancellation, timeout, memory or disk space; else [fallback].
     */
    @JvmStatic
    fun failureReason(error: Throwable?, fallback: String): String = when {
        error == null -> fallback
        error is InterruptedException -> "cancelled"
        error is SocketTimeoutException || error is TimeoutException -> "timed_out"
        error is InterruptedIOException -> "cancelled"
        error is OutOfMemoryError -> "out_of_memory"
        error is IOException && error.message?.contains("ENOSPC") == true -> "no_space"
        else -> fallback
    }

    @JvmStatic
    fun errorReason(error: Throwable?, fallback: String): String = failureReason(error, fallback)
}
