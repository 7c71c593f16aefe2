/*
 * Turns a JSON object into a typed edit action for one of four action names and enforces a strict
 * shape. parseEdit checks every key against allowedKeysByAction, then dispatches on the action and
 * builds the intent. Private readers fill each field; they return null for an absent key and throw
 * on a wrong type, a bad length or a non-finite value.
 */
package layout.aftereffects.ai

import ai.edit.EditAction
import com.google.gson.JsonObject

object AiIntentParser {
    fun parseEdit(action: String, obj: JsonObject): EditAction {
        for (key in obj.keySet())
            // This check runs before dispatch. An unknown action whose object has any other key
            // fails here with NoSuchElementException from getValue. Only an object holding nothing
            // but "action" reaches the else branch.
            require(key == "action" || key in allowedKeysByAction.getValue(action))
        // Fields the chosen operation does not use are still accepted. geometry is stored as a raw
        // JsonElement with no validation here.
        return when (action) {
            "edit_path" -> EditAction.PathEditAction(
                intent = AiPathIntent(
                    operation = AiPathOperation.valueOf(parseString(obj, "operation")!!),
                    pathId = parseString(obj, "pathId"),
                    kind = parseKind(obj),
                    bounds = parseBounds(obj),
                    geometry = obj.get("geometry"),
                    fillColor = parseString(obj, "fillColor"),
                    strokeColor = parseString(obj, "strokeColor"),
                    strokeWidth = parseDouble(obj, "strokeWidth")?.toFloat(),
                    vertexId = parseVertexId(obj),
                    splitT = parseDouble(obj, "splitT")?.toFloat(),
                ),
                targetId = parseString(obj, "targetId"),
            )

            "edit_mask" -> EditAction.MaskEditAction(
                intent = AiMaskIntent(
                    operation = AiPathOperation.valueOf(parseString(obj, "operation")!!),
                    maskId = parseString(obj, "maskId"),
                    kind = parseKind(obj),
                    bounds = parseBounds(obj),
                    geometry = obj.get("geometry"),
                    mode = parseString(obj, "mode"),
                    vertexId = parseVertexId(obj),
                    splitT = parseDouble(obj, "splitT")?.toFloat(),
                ),
                targetId = parseString(obj, "targetId"),
            )

            "edit_group" -> {
                // targetIds is optional. When present it must be an array of 2 to 64 distinct
                // strings of 1 to 256 characters, so ["a","a"] fails the distinct check and ["a"]
                // fails the size check.
                val ids = obj.get("targetIds")
                    ?.also { require(it.isJsonArray) }
                    ?.asJsonArray
                    ?.also { require(it.size() in 2..64) }
                    ?.map { require(it.isJsonPrimitive && it.asJsonPrimitive.isString); val value = it.asString; require(value.length in 1..256); value }
                    ?.also { require(it.distinct().size == it.size) }
                // Any AiGroupOperation name parses, but only GROUP, UNGROUP, DELETE and DUPLICATE
                // pass the require. Whether targetIds or targetId fits the operation is not
                // checked.
                EditAction.GroupEditAction(
                    AiGroupIntent(
                        operation = AiGroupOperation.valueOf(parseString(obj, "operation")!!)
                            .also { require(it in setOf(AiGroupOperation.GROUP, AiGroupOperation.UNGROUP, AiGroupOperation.DELETE, AiGroupOperation.DUPLICATE)) },
                        targetIds = ids,
                        targetId = parseString(obj, "targetId"),
                        name = parseString(obj, "name"),
                    ),
                )
            }

            "edit_effect" -> EditAction.EffectEditAction(
                AiEffectIntent(
                    operation = AiEffectOperation.valueOf(parseString(obj, "operation")!!),
                    targetId = parseString(obj, "targetId"),
                    catalogId = parseString(obj, "catalogId"),
                    effectId = parseString(obj, "effectId"),
                    startMs = parseDouble(obj, "startMs"),
                    endMs = parseDouble(obj, "endMs"),
                ),
            )

            else -> error("unsupported_structure")
        }
    }

    /**
     * Returns null when the key is absent. A JSON null, a number or a string outside 1 to 256
     * characters throws.
     */
    private fun parseString(obj: JsonObject, key: String): String? = obj.get(key)?.let { require(it.isJsonPrimitive && it.asJsonPrimitive.isString); val value = it.asString; require(value.length in 1..256); value }
    /**
     * Accepts only JSON numbers, so the string "3" throws.
     */
    private fun parseDouble(obj: JsonObject, key: String): Double? = obj.get(key)?.let { require(it.isJsonPrimitive && it.asJsonPrimitive.isNumber); it.asDouble.also { value -> require(value.isFinite()) } }
    /**
     * Requires a whole number from 1 to Int.MAX_VALUE, so 3.0 becomes 3 while 0.0 or 2.5 throws.
     */
    private fun parseVertexId(obj: JsonObject): Int? = parseDouble(obj, "vertexId")?.also { require(it >= 1.0 && it <= Int.MAX_VALUE && it == kotlin.math.floor(it)) }?.toInt()
    private fun parseKind(obj: JsonObject): AiPathKind? = parseString(obj, "kind")?.let(AiPathKind::valueOf)
    /**
     * Needs exactly four numbers. Each is narrowed to Float before the finite check, so 1e39
     * becomes infinite and is rejected.
     */
    private fun parseBounds(obj: JsonObject): List<Float>? = obj.get("bounds")?.let { require(it.isJsonArray && it.asJsonArray.size() == 4); it.asJsonArray.map { value -> require(value.isJsonPrimitive && value.asJsonPrimitive.isNumber); value.asFloat.also { bound -> require(bound.isFinite()) } } }

    // Keys accepted for each action besides "action" itself
    val allowedKeysByAction = linkedMapOf(
        "edit_path" to listOf("operation", "targetId", "pathId", "kind", "bounds", "geometry", "fillColor", "strokeColor", "strokeWidth", "vertexId", "splitT"),
        "edit_mask" to listOf("operation", "targetId", "maskId", "kind", "bounds", "geometry", "mode", "vertexId", "splitT"),
        "edit_group" to listOf("operation", "targetIds", "targetId", "name"),
        "edit_effect" to listOf("operation", "targetId", "catalogId", "effectId", "startMs", "endMs"),
    )
}
