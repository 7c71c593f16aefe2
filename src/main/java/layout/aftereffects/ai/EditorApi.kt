/*
 * One JSON round trip: method and path in, a non-null JsonObject out.
 */
package layout.aftereffects.ai

import com.google.gson.JsonObject

interface EditorApi {
    fun request(method: String, path: String, body: JsonObject? = null, key: String? = null): JsonObject
}
