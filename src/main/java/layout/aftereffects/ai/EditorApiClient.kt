/*
 * Sends authenticated JSON requests to the editor v2 API of a validated ServerAiSession and
 * returns the reply as a JsonObject. Each call blocks the caller's thread on one shared
 * OkHttpClient and limits the body to 64 KiB. Any non-2xx status becomes an AiBillingFailure that
 * carries a server error code.
 */
package layout.aftereffects.ai

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class EditorApiClient(
    private val session: ServerAiSession
) : EditorApi {
    init {
        require(session.isValid)
    }

    override fun request(method: String, path: String, body: JsonObject?, key: String?): JsonObject {
        // Only lowercase letters, digits, slashes and hyphens pass. A path like credits/history is
        // accepted, while one with dots, a query or uppercase throws IllegalArgumentException
        // before any network use.
        require(path.matches("[a-z0-9/-]+".toRegex()))
        val builder = Request.Builder()
            .url("${session.origin.trimEnd('/')}/api/editor/v2/$path")
            .header("Authorization", "Bearer ${session.accessToken}")
            .header("X-VideoAE-Session-Origin", session.origin)
        key?.let { builder.header("Idempotency-Key", it) }
        val media = "application/json; charset=utf-8".toMediaType()
        val request = builder.method(method, body?.let { it.toString().toRequestBody(media) }).build()
        httpClient.newCall(request).execute().use { response ->
            val source = response.body?.source() ?: throw AiBillingFailure("invalid_response")
            // Buffer one byte past the 64 KiB limit to detect oversized bodies
            source.request(64 * 1024L + 1)
            if (source.buffer.size > 64 * 1024L) throw AiBillingFailure("invalid_response")
            val json = runCatching { JsonParser.parseString(source.readUtf8()).asJsonObject }.getOrNull()
            if (!response.isSuccessful) {
                // The error code is taken from error.code first, then from a top-level code, then
                // built from the status, so a 503 with an unparseable body becomes
                // billing_http_503.
                val error = json?.getAsJsonObject("error")?.get("code")?.asString
                    ?: json?.get("code")?.asString
                    ?: "billing_http_${response.code}"
                throw AiBillingFailure(error, response.code)
            }
            return json ?: throw AiBillingFailure("invalid_response")
        }
    }

    /**
     * Redirects are not followed, so a 3xx reply counts as unsuccessful and surfaces as
     * billing_http_ with that status.
     */
    private companion object {
        val httpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .callTimeout(40, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }
}
