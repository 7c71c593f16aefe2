/*
 * Registry mapping each operation name to the argument keys it accepts. It starts from fixed
 * entries and is then extended with the keys the parsers allow, so the parsers' lists win on any
 * name clash. edit_transition and edit_batch are added last.
 */
package layout.aftereffects.ai

object OperationSchemas {
    val schemas = linkedMapOf(
        "push_in" to listOf("targetId", "startMs", "durationMs", "factor", "easing"),
        "fade_in" to listOf("targetId", "startMs", "durationMs", "easing"),
        "model_spin" to listOf("targetId", "startMs", "durationMs", "turns", "axis", "easing"),
        "revise_motion" to listOf(
            "startMs", "durationMs", "factor", "turns", "axis", "easing", "value", "fromValue",
        ),
        "set_property" to listOf(
            "targetId", "property", "value", "fromValue", "startMs", "durationMs", "easing"
        ),
        "edit_attribute" to listOf(
            "attributeId", "operation", "value", "fromValue", "atMs", "durationMs", "easing"
        ),
        "edit_layer" to listOf(
            "operation", "targetId", "type", "text", "name", "color", "startMs", "endMs",
            "sourceTargetId"
        ),
        "edit_timeline" to listOf("operation", "targetId", "startMs", "endMs", "offsetMs"),
        "adjust" to listOf("adjustment"),
        "preview" to emptyList(),
    ).apply {
        // putAll replaces the key list of any name already present but keeps that name's original
        // position in the LinkedHashMap.
        putAll(AiIntentParser.allowedKeysByAction)
        put("edit_transition", AiTimelineIntentParser.getAllowedKeys())
        put("edit_batch", listOf("steps"))
    }

    /**
     * Names are returned in insertion order, so the fixed entries come before names that only the
     * parsers add.
     */
    fun getOperationNames(): List<String> = schemas.keys.toList()
}
