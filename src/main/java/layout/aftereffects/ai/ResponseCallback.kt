/*
 * Converts an OkHttp outcome into a Result: transport errors pass straight through, and a response
 * yields its suggestion field as JSON text.
 */
package layout.aftereffects.ai

import com.google.gson.JsonParser
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ResponseCallback(private val callback: (Result<String>) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback(Result.failure(e))
    }

    override fun onResponse(call: Call, response: Response) {
        val result = runCatching {
            response.use {
                check(response.isSuccessful) { "gateway_http_${response.code}" }
                val body = checkNotNull(it.body)
                // contentLength is -1 when the length is unknown, which passes this check, so the
                // buffered check below still enforces the 64 KiB limit.
                require(body.contentLength() <= 64 * 1024L)
                val source = body.source()
                source.request(64 * 1024L + 1)
                require(source.buffer.size <= 64 * 1024L)
                val root = JsonParser.parseString(source.readUtf8()).asJsonObject
                // toString keeps the JSON form, so a string suggestion abc arrives quoted as
                // "abc".
                checkNotNull(root["suggestion"]).toString()
            }
        }
        callback(result)
    }
}
