/*
 * Turns billing JSON into short display strings: an estimate range, a local-time timestamp, and
 * descriptions of ledger entries. The methods keep no state and do not depend on each other.
 * Amounts are read through AiBillingChecks and rendered through MoneyFormatter. Unusable input
 * gives a fixed fallback label, and entries that should not be shown give null.
 */
package layout.aftereffects.ai

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Formats billing estimate and ledger JSON into terse human-facing labels.
 */
internal object BillingFormatter {
    /**
     * A zero amount returns before the estimate is read, so a missing estimate still gets the zero
     * label.
     */
    fun formatEstimate(amountMicros: Long, estimate: JsonElement?): String {
        if (amountMicros == 0L) return "0条"
        // A null estimate, a non-object estimate, or any exception while reading either bound
        // becomes the unavailable label through getOrNull.
        val bounds = runCatching {
            val obj = estimate!!.asJsonObject
            Pair(AiBillingChecks.readMicros(obj, "minimum"), AiBillingChecks.readMicros(obj, "maximum"))
        }.getOrNull() ?: return "估算暂不可用"
        val (lo, hi) = bounds
        // Inverted bounds count as unusable; for example, lo 3 and hi 5 give the range form, while
        // lo 4 and hi 4 give the single-value form.
        if (lo > hi) return "估算暂不可用"
        if (hi == 0L) return "预估不足1条"
        if (lo == hi) return "约${lo}条"
        return "约${lo}～${hi}条"
    }

    fun formatTimestamp(atUtc: String): String {
        // Drops fractional seconds only when they come just before Z or a ±hh:mm offset, so
        // 12:00:00.123Z becomes 12:00:00Z, because the strict pattern has no fraction field.
        val trimmed = atUtc.replace(Regex("\\.\\d+(?=Z$|[+-]\\d{2}:\\d{2}$)"), "")
        val position = ParsePosition(0)
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply {
            isLenient = false
        }
        val date = parser.parse(trimmed, position)
        // Requiring the parse position to reach the end rejects strings with trailing characters
        // that parse would otherwise ignore.
        if (date == null || position.index != trimmed.length) {
            return "时间暂不可用"
        }
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply {
            timeZone = TimeZone.getDefault()
        }.format(date)
    }

    fun describeEntry(entry: JsonObject): String? {
        val fundingSource = entry.get("fundingSource")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString
        val kind = AiBillingChecks.readString(entry, "kind")
        // Only paid grants get a purchase line; a missing or JSON-null price gives the pending
        // label in place of an amount.
        if (kind == "GRANT" && fundingSource == "PAID") {
            val priceField = entry.get("purchasePriceCents")
            val price = if (priceField == null || priceField.isJsonNull) null
                else AiBillingChecks.readMicros(entry, "purchasePriceCents")
            val state = entry.get("purchaseState")
            if (state?.asString == "REVERSED") {
                return "购买 AI 额度  已撤销" + (if (price != null) " ¥${MoneyFormatter.formatCents(price)}" else "")
            }
            return "购买 AI 额度  " + (if (price != null) "+¥${MoneyFormatter.formatCents(price)}" else "金额待同步")
        }
        if (kind != "SETTLED") return null
        val chargedField = entry.get("chargedValueMicros")
        if (chargedField != null && !chargedField.isJsonNull) {
            val charged = AiBillingChecks.readMicros(entry, "chargedValueMicros")
            // A zero charge is hidden.
            if (charged == 0L) return null
            val sourceSuffix = when (fundingSource) {
                "GIFT" -> "（赠送）"
                "PAID" -> "（已购）"
                "MIXED" -> "（赠送及已购）"
                else -> ""
            }
            return "消费  -¥${MoneyFormatter.formatMicros(charged)}$sourceSuffix"
        }
        // When chargedValueMicros is absent or JSON-null, a nonzero legacy amount shows as pending
        // instead of as a number.
        val legacyMicros = AiBillingChecks.readMicros(entry, "amountMicros")
        if (legacyMicros == 0L) return null
        return "消费  金额待同步"
    }

    fun describeMixedSplit(entry: JsonObject): String? {
        if (AiBillingChecks.readString(entry, "kind") != "SETTLED") return null
        val funding = entry.get("fundingSource") ?: return null
        if (funding.asString != "MIXED") return null
        // Both split fields must be present, so a mixed entry gives null rather than a partial
        // split.
        if (!entry.has("giftValueConsumedMicros") || !entry.has("paidValueConsumedMicros")) return null
        val gift = AiBillingChecks.readMicros(entry, "giftValueConsumedMicros")
        val paid = AiBillingChecks.readMicros(entry, "paidValueConsumedMicros")
        return "赠送 -¥${MoneyFormatter.formatMicros(gift)} · 已购 -¥${MoneyFormatter.formatMicros(paid)}"
    }
}
