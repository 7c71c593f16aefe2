/*
 * Turns a JSON product object into the texts shown when offering and confirming an AI credit
 * package. The label and confirmation embed a title of name plus price, while the title field
 * keeps the name alone.
 */
package layout.aftereffects.ai

import com.google.gson.JsonObject

data class AiCreditPackagePresentation(
  val label: String,
  val confirmation: String,
  val recommended: Boolean,
  val title: String,
  val price: String,
  val estimate: String,
  val saving: String,
) {
  companion object {
    fun fromProduct(product: JsonObject): AiCreditPackagePresentation {
      fun stringValue(key: String): String {
        // A missing key or a JSON null gives an empty string instead of throwing.
        return product.get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
      }
      val recommended = product.get("recommended")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
      val title = AiBillingChecks.readString(product, "name") +
        " · ¥" +
        MoneyFormatter.formatCents(AiBillingChecks.readMicros(product, "priceCents"))
      // The estimate is never blank, because a blank description falls back to the default text.
      val estimate = stringValue("description").ifBlank { "按实际用量扣除 AI 额度" }
      val saving = stringValue("valueDescription")
      // Blank parts are dropped, so an empty valueDescription leaves details as the estimate
      // alone.
      val details = listOf(estimate, saving).filter { it.isNotBlank() }.joinToString("\n")
      return AiCreditPackagePresentation(
        label = (if (recommended) "更划算 · " else "") + title + "\n" + details,
        confirmation = "确认购买 $title？\n" +
          details +
          "\n次数仅为估算，复杂指令用量更高，按实际额度扣除。\n优先使用账户余额，不足时支付差额。",
        recommended = recommended,
        title = AiBillingChecks.readString(product, "name"),
        price = "¥${MoneyFormatter.formatCents(AiBillingChecks.readMicros(product, "priceCents"))}",
        estimate = estimate,
        saving = saving,
      )
    }
  }
}
