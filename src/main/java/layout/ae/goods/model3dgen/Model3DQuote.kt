/*
 * Backend quote holding an order id, status, payment flag and amounts.
 */
package layout.ae.goods.model3dgen

/**
 * 后台计费结果。优先使用 externalPaymentCents；缺省时回退 priceCents。
 */
class Model3DQuote {
    var orderId: String? = null
    var priceCents: Long = 0
    var status: String? = null
    var paymentRequired = false
    var externalPaymentCents: Long? = null
    var payDesc: String? = null

    /**
     * An externalPaymentCents of 0 wins over a priceCents of 500; only null falls back.
     */
    fun paymentAmountCents(): Long = externalPaymentCents ?: priceCents
}
