/*
 * Phone settings whose defaults are disabled, no regions, code length 4, a 300-second expiry and a
 * 60-second retry.
 */
package layout.user.phone

data class PhoneCapabilities(
    val enabled: Boolean = false,
    val regions: List<String> = emptyList(),
    val codeLength: Int = 4,
    val expiresInSeconds: Int = 300,
    val retryAfterSeconds: Int = 60,
)
