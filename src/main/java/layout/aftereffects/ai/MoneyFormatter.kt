/*
 * Converts between whole-number money amounts and decimal strings.
 */
package layout.aftereffects.ai

import java.math.BigDecimal
import java.math.RoundingMode

internal object MoneyFormatter {
  /**
   * Treats value as hundredths: 1990 gives "19.90" and -5 gives "-0.05".
   */
  fun formatCents(value: Long) = BigDecimal.valueOf(value, 2).setScale(2).toPlainString()

  fun parseCents(value: String): Long {
    // Only plain digits without leading zeros pass, so "007", "-1" and "1.5" are rejected; too
    // many digits still fail in toLong.
    require(value.matches(Regex("0|[1-9][0-9]*"))) { "invalid_money" }
    return value.toLong()
  }

  fun formatMicros(micros: Long, places: Int = 6): String {
    require(micros >= 0)
    val unscaled = BigDecimal.valueOf(micros, 6).setScale(places, RoundingMode.HALF_UP)
    // Two places keep trailing zeros, so 1_500_000 gives "1.50"; other place counts strip them,
    // giving "1.5" at the default six.
    return (if (places == 2) unscaled else unscaled.stripTrailingZeros()).toPlainString()
  }
}
