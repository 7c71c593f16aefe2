/*
 * Shorthand readers for Gson JSON objects, each returning null or an empty list when the member is
 * absent instead of throwing. The top-level functions simply forward to the extension functions.
 */
package app.render2

import com.google.gson.JsonObject

internal fun JsonObject.readExtension(name: String): JsonObject? {
    // Looks up name inside the object's "extensions" member, so both levels must be present for a
    // non-null result.
    return getAsJsonObject("extensions")?.getAsJsonObject(name)
}

internal fun JsonObject.readInt(name: String): Int? {
    return get(name)?.asInt
}

internal fun JsonObject.readObjectList(name: String): List<JsonObject> {
    // Each array element is cast with asJsonObject, so a non-object element throws instead of
    // being skipped.
    return getAsJsonArray(name)?.map { it.asJsonObject } ?: emptyList()
}

internal fun getExtensionObject(obj: JsonObject, name: String): JsonObject? {
    return obj.readExtension(name)
}

internal fun getIntValue(obj: JsonObject, name: String): Int? {
    return obj.readInt(name)
}

internal fun getObjectArray(obj: JsonObject, name: String): List<JsonObject> {
    return obj.readObjectList(name)
}
