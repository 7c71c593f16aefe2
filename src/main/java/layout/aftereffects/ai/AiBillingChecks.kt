package layout.aftereffects.ai

import com.google.gson.JsonObject
import java.security.MessageDigest

/** Checks and field readers for billing status responses. */
internal object AiBillingChecks {
    /**
     * Writes two lowercase hex digits per byte, giving 64 characters.
     */
    fun sha256Hex(text: String): String = MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    fun requireSchemaVersion(obj: JsonObject) {
        // toString gives the JSON text, so only an unquoted 1 passes; a quoted "1" fails.
        if (obj["billingSchemaVersion"]?.toString() != "1") {
            throw AiBillingFailure("billing_upgrade_required", 426)
        }
    }

    fun requireCnyMicroCurrency(obj: JsonObject) {
        if (obj["currency"]?.asString != "CNY" || obj["unit"]?.asString != "MICRO_CNY") {
            throw AiBillingFailure("billing_upgrade_required", 426)
        }
    }

    fun requireCreditView(obj: JsonObject) {
        // A missing field and a wrong version are separate failures; only a wrong version carries
        // 426.
        if (!obj.has("creditViewVersion")) throw AiBillingFailure("credit_view_unavailable")
        if (obj["creditViewVersion"]?.toString() != "1") {
            throw AiBillingFailure("billing_upgrade_required", 426)
        }
    }

    /**
     * The field must be a JSON string; a missing field, a wrong type or a parse failure all give
     * invalid_response.
     */
    fun readMicros(obj: JsonObject, name: String): Long = obj[name]
        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
        ?.let { runCatching { MoneyFormatter.parseCents(it) }.getOrNull() } ?: throw AiBillingFailure("invalid_response")

    fun readString(obj: JsonObject, name: String): String = obj[name]
        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString ?: throw AiBillingFailure("invalid_response")

    /**
     * Checks the credit view version before reading the balance.
     */
    fun readPaidBalance(obj: JsonObject): Long {
        requireCreditView(obj)
        return readMicros(obj, "paidBalanceValueMicros")
    }
}
