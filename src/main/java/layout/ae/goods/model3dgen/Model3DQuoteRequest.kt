/*
 * Quote request fields; open so Model3DPendingSubmission can add submission data.
 */
package layout.ae.goods.model3dgen

/**
 * Client-side quote request.
 */
open class Model3DQuoteRequest {
    var clientRequestId: String? = null
    var expectedUserId: String? = null
    var prompt: String? = null
    var imageUrl: String? = null
    var tierId: String? = null
}
