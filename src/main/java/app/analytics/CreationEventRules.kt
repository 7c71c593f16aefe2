package app.analytics

/**
 * Rules for the "creation_step" events that operation spans emit: a span reports "start", then
 * one terminal outcome; stages in between ("modify", "apply", "retain", "undo", "fallback") carry
 * no outcome or a terminal one.
 */
object CreationEventRules {
    val terminalOutcomes = setOf("success", "failure", "cancel", "timeout")

    private val idPattern = Regex("[A-Za-z0-9_.:-]{1,64}")
    private val keyPattern = Regex("[a-z][a-z0-9_]{0,31}")
    private val valuePattern = Regex("[A-Za-z0-9_.:-]{1,64}")

    /**
     * Feature and stage are required; at most 16 fields, each key lower_snake_case and each value
     * a short token; a duration lies within one day.
     */
    fun isValid(operationId: String, values: Map<String, String>): Boolean {
        if (!operationId.matches(idPattern) || values.size > 16) return false
        if (values["feature"] == null || values["stage"] == null) return false
        val outcome = values["outcome"]
        if (outcome != null && outcome != "start" && outcome !in terminalOutcomes) return false
        return values.all { (key, value) ->
            key.matches(keyPattern) && value.matches(valuePattern) &&
                (key != "duration_ms" || value.toLongOrNull()?.let { it in 0..86_400_000L } == true)
        }
    }
}
