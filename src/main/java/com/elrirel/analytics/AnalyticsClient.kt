/*
 * Sends product analytics over HTTPS: it opens an ingest session for an installation, then uploads
 * batches of events against that session. Both paths build a JSON body and hand it to
 * postAnalytics, which parses the reply into an AnalyticsSession or an UploadAck. Each request
 * carries an epoch from the CancelRegistry's generation and runs only while that epoch is current,
 * consent holds and the expected account still matches ProductAnalytics.account. Calling reset
 * advances the generation and cancels in-flight calls, so requests from an older context fail
 * instead of completing.
 */
package com.elrirel.analytics

import android.app.Application
import analytics.AppSetting
import app.analytics.AnalyticsSession
import app.analytics.CancelRegistry
import app.util2.ObjectSerializer
import app.analytics.ServerEndpointResolver
import app.analytics.SessionClient
import app.analytics.UploadAck
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.elrirel.network.HttpManage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.text.SimpleDateFormat
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.text.Charsets

internal class AnalyticsClient(
    private val app: Application,
    private val expectedAccount: () -> String?,
    private val consent: () -> Boolean,
    private val requests: CancelRegistry,
) : SessionClient {
    /**
     * Redirects are not followed, so a 3xx reply is not successful and surfaces as
     * AnalyticsHttpFailure with its status code; the call timeout caps the whole exchange at 20
     * seconds.
     */
    private val httpClient = OkHttpClient.Builder().apply {
        followRedirects(false)
        followSslRedirects(false)
        connectTimeout(10L, TimeUnit.SECONDS)
        readTimeout(15L, TimeUnit.SECONDS)
        callTimeout(20L, TimeUnit.SECONDS)
    }.build()

    override fun openSession(installationId: String, epoch: Long): AnalyticsSession {
        val market = if (AppSetting.isGooglePlay()) "gplay" else "domestic"
        val context = AnalyticsContext.create(market, AppSetting.getChannel(app), AppSetting.getVersionName(), "release")
        val body = mapOf(
            "schemaVersion" to 1,
            "installationId" to installationId,
            "market" to context.market,
            "channel" to context.channel,
            "appVersion" to context.appVersion,
            "buildType" to context.buildType,
        )
        val obj = postAnalytics(epoch, "sessions", body, authenticate = false)
        // The reply is checked before use: the schema must be 1, the session id must parse as a
        // UUID (fromString throws otherwise) and the token must be 16 to 4096 characters.
        if (obj.get("schemaVersion")?.asInt != 1) throw IOException("analytics protocol unsupported")
        val sessionId = obj.get("sessionId").asString
        UUID.fromString(sessionId)
        val token = obj.get("ingestToken").asString
        if (token.length !in 16..4096) throw IOException("analytics session invalid")
        return AnalyticsSession(sessionId, token, parseInstant(obj.get("expiresAtUtc").asString))
    }

    /**
     * Uses the registry's current generation as the epoch, so the request runs unless a reset
     * happens before it is registered.
     */
    override fun requestSession(installationId: String): AnalyticsSession = openSession(installationId, requests.generation)

    override fun uploadEvents(session: AnalyticsSession, events: List<AnalyticsEvent>, epoch: Long): UploadAck {
        val body = mapOf(
            "schemaVersion" to 1,
            "sessionId" to session.sessionId,
            "events" to events,
        )
        // Authentication follows the first event's anonymous flag, so a batch is assumed not to
        // mix anonymous and signed-in events; an empty list throws NoSuchElementException before
        // any request.
        val obj = postAnalytics(epoch, "events", body, token = session.ingestToken, authenticate = !events.first().anonymous)
        // Builds a map from eventId to rejection code; a missing array gives an empty map, and a
        // repeated eventId keeps its last code.
        val rejected = obj.getAsJsonArray("rejected")?.associate {
            val item = it.asJsonObject
            item["eventId"].asString to item["code"].asString
        }.orEmpty()
        return UploadAck(obj.stringList("accepted"), obj.stringList("duplicates"), rejected)
    }

    override fun sendEvents(session: AnalyticsSession, events: List<AnalyticsEvent>): UploadAck =
        uploadEvents(session, events, requests.generation)

    /**
     * Advancing the generation first makes later isCurrent checks fail, then cancelAll stops calls
     * already running on this client.
     */
    fun reset(clearAll: Boolean) {
        requests.advanceGeneration(clearAll)
        httpClient.dispatcher.cancelAll()
    }

    private fun postAnalytics(
        epoch: Long,
        path: String,
        body: Any,
        token: String? = null,
        authenticate: Boolean = true,
    ): JsonObject {
        // Checked before any network work so a stale or withdrawn context never builds a request.
        if (!requests.isCurrent(epoch) || !consent() || expectedAccount() != ProductAnalytics.account) {
            throw IOException("analytics context changed")
        }
        val httpManage = HttpManage.getInstance()
        val configured = AppSetting.getInstance().getString("product_analytics_https_origin")
        val base = ServerEndpointResolver.resolveBaseUrl(configured, httpManage.defaultBaseUrl)
        val payload = ObjectSerializer.getGson().toJson(body)
        val builder = Request.Builder()
            .url("$base/api/analytics/v1/$path")
            .post(payload.toRequestBody("application/json".toMediaType()))
        if (token != null) {
            builder.header("X-Analytics-Ingest-Token", token)
        }
        // The Authorization header is added only when a login exists and authentication is
        // requested (the session's isLoggedIn answers true while nobody is signed in). Anonymous
        // events never carry it.
        if (authenticate && !httpManage.userLoginProvider.isLoggedIn()) {
            // Headers are collected in a scratch map and only Authorization is copied, so no other
            // login headers reach the analytics server.
            val headers = mutableMapOf<String, String>()
            httpManage.userLoginProvider.setRequestHeaders(headers)
            headers["Authorization"]?.let { builder.header("Authorization", it) }
        }
        // Register gets a recheck of consent and account, a factory for the call and a canceller;
        // a null result is treated like a changed context.
        val registered = requests.register(
            epoch,
            { consent() && expectedAccount() == ProductAnalytics.account },
            { httpClient.newCall(builder.build()) },
            { cancelCall(it) },
        ) ?: throw IOException("analytics context changed")
        try {
            registered.execute().use { response ->
                if (!response.isSuccessful) throw AnalyticsHttpFailure(response.code)
                val body = response.body ?: throw IOException("missing analytics response")
                // Only catches a declared oversize length; an unknown length (-1) passes and is
                // bounded by the read loop.
                if (body.contentLength() > 131_072L) throw IOException("analytics response limit")
                val bytes = body.byteStream().use { stream ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    // The loop stops once more than 131,072 bytes are buffered, so at most one
                    // extra 4,096-byte chunk is read; the size check below then rejects it.
                    while (output.size() <= 131_072) {
                        val count = stream.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                }
                if (bytes.size > 131_072) throw IOException("analytics response limit")
                return JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
            }
        } finally {
            // Runs in finally so the registry drops the call on success, HTTP failure or
            // cancellation alike.
            requests.unregister(registered)
        }
    }

    // Trims fractional seconds to milliseconds, then falls back to a format without them.
    private fun parseInstant(value: String): Long {
        // For example "12:00:00.1234567Z" becomes "12:00:00.123Z"; if neither format parses, the
        // second parse throws.
        val trimmed = Regex("(\\.\\d{3})\\d+").replace(value, "\$1")
        return runCatching {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).parse(trimmed)!!.time
        }.getOrElse {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(trimmed)!!.time
        }
    }

    private fun cancelCall(call: Call) {
        call.cancel()
    }

    /**
     * A missing array yields an empty list rather than null.
     */
    private fun JsonObject.stringList(name: String): List<String> =
        getAsJsonArray(name)?.map { it.asString }.orEmpty()
}
