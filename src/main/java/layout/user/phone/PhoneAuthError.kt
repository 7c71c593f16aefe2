/*
 * Carries an error code and the seconds to wait before retrying, which default to zero.
 */
package layout.user.phone

data class PhoneAuthError(
    val code: String = "service_unavailable",
    val retryAfterSeconds: Int = 0,
)
