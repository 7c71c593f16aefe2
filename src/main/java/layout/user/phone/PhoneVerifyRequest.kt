/*
 * Holds a challengeId and code, with an optional operationProof.
 */
package layout.user.phone

data class PhoneVerifyRequest(
    val challengeId: String,
    val code: String,
    val operationProof: String? = null
)
