/*
 * Holds a server AI session; isValid requires non-blank user and token, Bearer type,
 * non-anonymous, and an origin LoginValidator accepts.
 */
package layout.aftereffects.ai

import phoneauth.LoginValidator

data class ServerAiSession(
    val userId: String,
    val accessToken: String,
    val tokenType: String,
    val origin: String,
    val generation: Long,
    val anonymous: Boolean
) {
    val isValid: Boolean
        get() = userId.isNotBlank() &&
            accessToken.isNotBlank() &&
            tokenType == "Bearer" &&
            !anonymous &&
            LoginValidator.isValidOrigin(origin)
}
