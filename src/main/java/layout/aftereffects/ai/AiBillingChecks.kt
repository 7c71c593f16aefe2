package layout.aftereffects.ai

import com.google.gson.JsonObject
import java.security.MessageDigest

// Checks and field readers for billing status responses.

internal fun sha256Hex(text: String): String = MessageDigest.getInstance("SHA-256")
    .digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

internal fun JsonObject.requireSchemaVersion() {
    // The version is compared through its JSON text, so only the number 1 passes; the string "1"
    // serialises with quotes and fails.
    if (this["billingSchemaVersion"]?.toString() != "1") {
        throw AiBillingFailure("billing_upgrade_required", 426)
    }
}

internal fun JsonObject.requireCnyMicroCurrency() {
    // Amounts are read as micro-yuan; any other currency or unit asks the client to upgrade.
    if (this["currency"]?.asString != "CNY" || this["unit"]?.asString != "MICRO_CNY") {
        throw AiBillingFailure("billing_upgrade_required", 426)
    }
}

internal fun JsonObject.requireCreditView() {
    // A missing credit view is reported as unavailable, while an unknown version needs an upgrade.
    if (!has("creditViewVersion")) throw AiBillingFailure("credit_view_unavailable")
    if (this["creditViewVersion"]?.toString() != "1") {
        throw AiBillingFailure("billing_upgrade_required", 426)
    }
}

/**
 * Micros must arrive as a JSON string; numbers or a failed parse are reported as invalid_response.
 */
internal fun JsonObject.readMicros(name: String): Long = this[name]
    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
    ?.let(AiMicrosParser::parseCents) ?: throw AiBillingFailure("invalid_response")

internal fun JsonObject.readString(name: String): String = this[name]
    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString ?: throw AiBillingFailure("invalid_response")

internal fun JsonObject.readPaidBalance(): Long {
    requireCreditView()
    return readMicros("paidBalanceValueMicros")
}
