/*
 * Challenge request with no defaults, where only operationProof may be null.
 */
package layout.user.phone

data class PhoneChallengeRequest(
    val purpose: String,
    val region: String,
    val phone: String,
    val operationProof: String?,
)
