/*
 * Checks a JSON object and turns it into a transition edit action. Unknown keys, wrongly typed or
 * out-of-range fields, and field combinations that don't fit the operation all fail through
 * require, so bad input ends in an exception rather than a partial result.
 */
package layout.aftereffects.ai

import com.google.gson.JsonObject
import ai.edit.EditAction

internal object AiTimelineIntentParser {
  private val allowedKeys = listOf("operation", "targetId", "nextTargetId", "catalogId", "durationMs")

  fun parse(value: JsonObject): EditAction.Transition {
    // "action" is accepted besides the intent fields
    require(value.keySet().all { it == "action" || it in allowedKeys })
    // valueOf matches enum names exactly and throws for any other text; a missing operation fails
    // at requireNotNull first.
    val operation = AiTransitionOperation.valueOf(requireNotNull(readString(value, "operation")))
    val targetId = requireNotNull(readString(value, "targetId"))
    val nextTargetId = readString(value, "nextTargetId")
    val catalogId = readString(value, "catalogId")
    // A durationMs given as JSON null is not a primitive, so it is rejected rather than treated as
    // absent; readString does the same for string fields.
    val durationMs = value.get("durationMs")?.let {
      require(it.isJsonPrimitive && it.asJsonPrimitive.isNumber)
      val duration = it.asDouble
      // finite, positive and at most one day
      require(duration.isFinite() && duration > 0.0 && duration <= 86_400_000.0)
      duration
    }
    // ADD needs a next target, UPDATE needs at least one field to change, and REMOVE must carry
    // none; for example, REMOVE with durationMs 500 fails.
    when (operation) {
      AiTransitionOperation.ADD -> require(nextTargetId != null)
      AiTransitionOperation.UPDATE -> require(nextTargetId != null || catalogId != null || durationMs != null)
      AiTransitionOperation.REMOVE -> require(nextTargetId == null && catalogId == null && durationMs == null)
    }
    return EditAction.Transition(AiTransitionIntent(operation, targetId, nextTargetId, catalogId, durationMs))
  }

  /**
   * "action" is not in this list even though parse accepts it.
   */
  fun getAllowedKeys(): List<String> = allowedKeys

  /** Reads an optional string of 1 to 256 characters; any other value type is rejected. */
  private fun readString(obj: JsonObject, key: String): String? {
    val element = obj.get(key) ?: return null
    require(element.isJsonPrimitive && element.asJsonPrimitive.isString)
    val text = element.asString
    require(text.length in 1..256)
    return text
  }
}
