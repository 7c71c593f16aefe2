/*
 * Pairs an operation proof string with the seconds until it expires.
 */
package layout.user.phone

data class PhoneOperationProof(
    val operationProof: String = "",
    val expiresInSeconds: Int = 0,
)
