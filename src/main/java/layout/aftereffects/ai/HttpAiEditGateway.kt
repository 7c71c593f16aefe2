/*
 * Posts a user prompt with the serialized editing context to a fixed HTTPS gateway and delivers
 * the reply's suggestion asynchronously. submitRequest builds the request on the caller's thread,
 * where validation failures throw. It then enqueues the request with ResponseCallback and returns
 * a handle that cancels that call. The header suppliers are evaluated again for each request.
 */
package layout.aftereffects.ai

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import app.util2.ObjectSerializer

internal class HttpAiEditGateway(
    endpoint: String,
    private val requestHeaders: () -> Map<String, String> = { emptyMap() },
    private val authorization: () -> String? = { null }
) : AiClient {
    private val baseUrl = endpoint.toHttpUrl()
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    init {
        require(baseUrl.scheme == "https") { "https_gateway_required" }
        // Rejects URLs that carry user info or a query string; toHttpUrl above already throws for
        // a malformed endpoint.
        require(baseUrl.username.isEmpty() && baseUrl.password.isEmpty() && baseUrl.query == null) { "gateway_credentials_not_in_url" }
    }

    override fun submitRequest(
        text: String,
        context: AiEditContext,
        callback: (Result<String>) -> Unit
    ): CancelHandle {
        val call = client.newCall(buildRequest(text, context))
        call.enqueue(ResponseCallback(callback))
        return CancelHandle { call.cancel() }
    }

    internal fun buildRequest(text: String, context: AiEditContext): Request {
        val prompt = PromptValidator.validate(text)
        val body = JsonObject().apply {
            addProperty("schemaVersion", 1)
            addProperty("prompt", prompt)
            // The context is serialized and then reparsed so that it nests as a JSON object rather
            // than as an escaped string.
            add("context", JsonParser.parseString(ObjectSerializer.toJson(context)))
            add("capabilities", JsonParser.parseString(ObjectSerializer.toJson(OperationSchemas.getOperationNames())))
        }
        return Request.Builder()
            .url(baseUrl)
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .apply {
                // Any Authorization entry here throws, which leaves authorization as its only
                // source; header replaces an earlier value of the same name.
                requestHeaders().forEach { (name, value) ->
                    require(!name.equals("Authorization", ignoreCase = true)) { "authorization_has_single_source" }
                    header(name, value)
                }
                // A null result sends no Authorization header at all.
                authorization()?.let { header("Authorization", it) }
            }
            .build()
    }
}
