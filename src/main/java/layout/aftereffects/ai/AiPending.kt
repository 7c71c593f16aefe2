/*
 * Holds one pending AI charge and converts it to JSON in two forms. chargeJson builds the charge
 * request body from three fields. toJson and parse round-trip the whole record, including the
 * mutable requestId and cancelRequested, as a versioned string.
 */
package layout.aftereffects.ai

import layout.aftereffects.ai.AiBillingChecks.readMicros
import layout.aftereffects.ai.AiBillingChecks.readString
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

data class AiPending(
    val clientId: String,
    private val quoteId: String,
    val maximum: String,
    val contextKey: String,
    var requestId: String? = null,
    var cancelRequested: Boolean = false,
) {

    fun chargeJson(): JsonObject = JsonObject().apply {
        addProperty("clientRequestId", clientId)
        addProperty("quoteId", quoteId)
        addProperty("maxChargeMicros", maximum)
    }

    fun toJson(): String = JsonObject().apply {
        addProperty("schemaVersion", 1)
        addProperty("clientId", clientId)
        addProperty("quoteId", quoteId)
        addProperty("maximum", maximum)
        addProperty("contextKey", contextKey)
        addProperty("requestId", requestId)
        addProperty("cancelRequested", cancelRequested)
    }.toString()

    companion object {
        fun parse(raw: String): AiPending {
            val root = JsonParser.parseString(raw).asJsonObject
            // schemaVersion is compared by its JSON text, so only the number 1 passes; a string
            // "1" serializes with quotes and fails with 426.
            if (root.get("schemaVersion")?.toString() != "1") {
                throw AiBillingFailure("billing_upgrade_required", 426)
            }
            readMicros(root, "maximum")
            return AiPending(
                readString(root, "clientId"),
                readString(root, "quoteId"),
                readString(root, "maximum"),
                readString(root, "contextKey"),
                root.get("requestId")?.takeIf { !it.isJsonNull }?.asString,
                root.get("cancelRequested")?.asBoolean ?: false
            )
        }
    }
}
