/*
 * Holds a challenge id, a masked phone, and expiry and retry seconds, with retry defaulting to 60.
 */
package layout.user.phone

data class PhoneChallenge(
    val challengeId: String = "",
    val maskedPhone: String = "",
    val expiresInSeconds: Int = 0,
    val retryAfterSeconds: Int = 60,
)
