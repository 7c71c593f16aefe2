/*
 * One 3D model generation order, whose status string is mapped onto generating, success, failed
 * and pending-payment checks.
 */
package layout.ae.goods.model3dgen

/**
 * 3D 模型生成订单。
 */
class Model3DGenOrder {
    var orderId: String? = null
    var prompt: String? = null
    var status: String? = null
    var progress: Int = 0
    var tierId: String? = null
    var tierName: String? = null
    var priceCents: Long = 0
    var modelUrl: String? = null
    var previewUrl: String? = null
    var imageUrl: String? = null
    var createTime: Long = 0
    var failReason: String? = null

    /**
     * Refunding still counts as in progress; only the final refunded state counts as failed.
     */
    val isGenerating: Boolean get() = status == "paid" || status == "generating" || status == "uploading" || status == "submitting" || status == "refunding"
    val isSuccess: Boolean get() = status == "success"
    val isFailed: Boolean get() = status == "failed" || status == "refunded"
    val isPendingPayment: Boolean get() = status == "pendingpayment"
    /**
     * A retry needs a pending payment that also carries a non-blank failure reason.
     */
    fun needsPaymentRetry(): Boolean =
        isPendingPayment && !failReason.isNullOrBlank()
}
