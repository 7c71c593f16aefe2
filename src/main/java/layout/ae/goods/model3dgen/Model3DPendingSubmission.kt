/*
 * Quote request extended with an order id and a local source image path, used to detect an
 * unchanged resubmission.
 */
package layout.ae.goods.model3dgen

class Model3DPendingSubmission : Model3DQuoteRequest() {
    var orderId: String? = null

    /** 图生 3D 本地选图路径。 */
    var sourceImagePath: String? = null

    /**
     * All three fields are trimmed and null counts as empty, so " cat " matches "cat".
     */
    fun hasSamePayload(otherPrompt: String, otherImageUrl: String?, otherTierId: String): Boolean =
        (prompt ?: "").trim() == otherPrompt.trim() &&
            (imageUrl ?: "").trim() == (otherImageUrl ?: "").trim() &&
            (tierId ?: "").trim() == otherTierId.trim()
}
