/*
 * Sends JSON requests to the phone-auth API with OkHttp and turns every outcome into a single
 * (value, error) callback. sendRequest checks the origin and path, builds a GET or a JSON POST,
 * and enqueues it. The response body is capped in size, non-2xx codes are mapped to a fixed set of
 * error codes, and success bodies are parsed with Gson. Every result goes through the private
 * dispatch helper, which checks the shared cancelled flag at delivery time. That makes the
 * returned handle suppress late callbacks as well as cancel the OkHttp call.
 */
package phoneauth

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import layout.user.phone.PhoneAuthError
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * dispatch decides which thread callbacks run on and defaults to a main-looper post. Passing a
 * direct invoker makes delivery synchronous.
 */
class PhoneAuthHttpClient(
    private val client: OkHttpClient = defaultHttpClient(),
    private val dispatch: (() -> Unit) -> Unit = ::postToMainThread
) {
    private val gson = Gson()

    fun <T> sendRequest(
        origin: String,
        path: String,
        body: Any?,
        authorization: String?,
        type: Class<T>,
        callback: (T?, PhoneAuthError?) -> Unit
    ): Cancellable {
        val cancelled = AtomicBoolean(false)
        // The handle's provider lambda captures this var, so a cancel() made after the call is
        // assigned later still reaches that call.
        var activeCall: Call? = null
        // The path may contain only lowercase letters and hyphens, so "operation-proofs" passes
        // and "bind/x" or "Phone" fail. On failure nothing is sent and the handle has no call to
        // cancel.
        if (!LoginValidator.isSecureOrigin(origin) || !path.matches(Regex("[a-z-]+"))) {
            dispatch(cancelled, callback, null, PhoneAuthError("secure_connection_required"))
            return HttpCallHandle(cancelled) { activeCall }
        }
        try {
            val builder = Request.Builder()
                .url("${origin.trimEnd('/')}/api/PhoneAuth/v1/$path")
                .header("Accept", "application/json")
            if (!authorization.isNullOrBlank()) builder.header("Authorization", authorization)
            // Requests with a body are sent as JSON POST. Those without a body stay as OkHttp's
            // default GET.
            if (body != null) builder.post(gson.toJson(body).toRequestBody("application/json; charset=utf-8".toMediaType()))
            activeCall = client.newCall(builder.build())
            activeCall.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    dispatch(cancelled, callback, null, PhoneAuthError("network_error"))
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response, and with it the body, on every return path below.
                    response.use {
                        try {
                            // Bodies larger than MAX_RESPONSE_BYTES are rejected without being read fully.
                            val payload = response.body ?: return dispatch(cancelled, callback, null, PhoneAuthError()).run { Unit }
                            // contentLength is -1 when the length is unknown, so chunked bodies
                            // pass this check and are caught by the buffered check that follows.
                            if (payload.contentLength() > MAX_RESPONSE_BYTES) return dispatch(cancelled, callback, null, PhoneAuthError()).run { Unit }
                            val source = payload.source()
                            // The source buffers up to 262145 bytes. If that many arrive, the body
                            // is over the cap and is rejected before readUtf8 loads the rest.
                            if (source.request(MAX_RESPONSE_BYTES + 1) && source.buffer.size > MAX_RESPONSE_BYTES) {
                                return dispatch(cancelled, callback, null, PhoneAuthError())
                            }
                            val content = source.readUtf8()
                            if (!response.isSuccessful) {
                                val error = runCatching { gson.fromJson(content, PhoneAuthError::class.java) }.getOrNull()
                                // Status 401 and 429 override the body's code. A body code is
                                // passed on only when it is in knownErrorCodes; anything else,
                                // including an unparseable body, becomes service_unavailable.
                                val code = when {
                                    response.code == 401 -> "need_login"
                                    response.code == 429 -> "rate_limited"
                                    error?.code in knownErrorCodes -> error!!.code
                                    else -> "service_unavailable"
                                }
                                // A missing retryAfterSeconds becomes 0, and the value is clamped
                                // to one day. For example, 100000 becomes 86400 and -5 becomes 0.
                                dispatch(cancelled, callback, null, PhoneAuthError(code, (error?.retryAfterSeconds ?: 0).coerceIn(0, 86400)))
                                return
                            }
                            val parsed = gson.fromJson(content, type)
                            // Gson returns null for an empty body, which is reported as a generic
                            // error and not as a null success.
                            if (parsed == null) dispatch(cancelled, callback, null, PhoneAuthError()) else dispatch(cancelled, callback, parsed, null)
                        } catch (e: Exception) {
                            dispatch(cancelled, callback, null, PhoneAuthError())
                        }
                    }
                }
            })
        } catch (e: Exception) {
            // Covers failures while building or enqueuing, such as an origin that OkHttp cannot
            // parse as a URL.
            dispatch(cancelled, callback, null, PhoneAuthError())
        }
        return HttpCallHandle(cancelled) { activeCall }
    }

    private class HttpCallHandle(
        private val cancelled: AtomicBoolean,
        private val callProvider: () -> Call?
    ) : Cancellable {
        /**
         * The flag is set first so that a result already queued for dispatch is dropped. The call
         * is null if building failed or never started.
         */
        override fun cancel() {
            cancelled.set(true)
            callProvider()?.cancel()
        }
    }

    private fun <T> dispatch(
        cancelled: AtomicBoolean,
        callback: (T?, PhoneAuthError?) -> Unit,
        value: T?,
        error: PhoneAuthError?
    ) {
        dispatch.invoke {
            // cancelled is read when the posted block runs, not when it is queued. A cancel that
            // lands between queuing and delivery still suppresses the callback.
            if (!cancelled.get()) callback(value, error)
        }
    }

    private companion object {
        /**
         * 256 KiB, which is 262144 bytes.
         */
        const val MAX_RESPONSE_BYTES = 256 * 1024L
        /**
         * Only these codes from a non-2xx body reach callers unchanged; any other code is
         * replaced.
         */
        val knownErrorCodes = setOf(
            "invalid_phone",
            "unsupported_region",
            "region_not_supported",
            "invalid_code",
            "code_invalid",
            "challenge_invalid",
            "invalid_request",
            "phone_conflict",
            "phone_in_use",
            "phone_state_changed",
            "state_changed",
            "last_credential",
            "last_login_method",
            "cannot_unbind",
            "operation_proof_required",
            "invalid_operation_proof",
            "proof_invalid",
            "proof_expired",
            "challenge_expired",
            "provider_mismatch",
            "invalid_credential",
            "provider_unavailable",
            "feature_disabled",
            "disabled",
            "service_unavailable",
            "sms_unavailable",
            "sms_failed",
            "rate_limited",
            "need_login",
            "secure_connection_required",
            "conflict",
            "unavailable",
            "authentication_required",
            "send_failed",
            "operation_proof_invalid",
            "account_state_changed",
            "already_bound"
        )

        private fun postToMainThread(runnable: () -> Unit) {
            Handler(Looper.getMainLooper()).post { runnable() }
        }

        /**
         * Redirects and connection retries are off. callTimeout limits each whole call to 30
         * seconds, whatever the per-phase timeouts allow.
         */
        private fun defaultHttpClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(20L, TimeUnit.SECONDS)
            .writeTimeout(20L, TimeUnit.SECONDS)
            .callTimeout(30L, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }
}
