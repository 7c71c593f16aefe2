/*
 * Builds and checks HTTP configs for a signed-in session. createHttpConfig validates its inputs
 * with require, throwing IllegalArgumentException on a bad source, origin or token. It then fills
 * a fresh non-anonymous config whose login server and protected origin are both the given origin.
 * matchesConfig decides whether a stored config belongs to the given device and has consistent
 * login data and servers.
 */
package phoneauth

import com.elrirel.data.TYHttpConfig
import com.elrirel.data.TYLoginReturnData

/** 共享的 TYHttpConfig 构建与验证 */
object LoginConfigFactory {
    fun createHttpConfig(
        data: TYLoginReturnData,
        source: String,
        origin: String,
        device: String
    ): TYHttpConfig {
        // Only the sources "phone" and "external" are accepted.
        require(source == "phone" || source == "external")
        require(LoginValidator.isValidOrigin(origin))
        require(!data.userId.isNullOrBlank() && !data.access_token.isNullOrBlank()
                && "Bearer" == data.token_type)
        val config = TYHttpConfig()
        config.loginData = data
        config.loginServer = origin
        config.protectedServerOrigin = origin
        config.loginSource = source
        config.deviceId = device
        config.isAnonymousLogin = false
        config.userNick = data.userName
        config.userPic = data.userPic
        return config
    }

    fun matchesConfig(
        config: TYHttpConfig?,
        device: String,
        legacyServer: String?
    ): Boolean {
        if (config == null || config.deviceId != device) return false
        val loginData = config.loginData
        // Applies the same user id and Bearer token rules that createHttpConfig enforces, and also
        // requires the config not to be anonymous.
        val hasLoginData = loginData != null && !loginData.userId.isNullOrBlank() &&
                !loginData.access_token.isNullOrBlank() && "Bearer" == loginData.token_type &&
                !config.isAnonymousLogin
        val hasExternalData = config.externalLoginData != null
        if (!LoginValidator.isValidLogin(
                config.loginSource, hasExternalData, hasLoginData, config.protectedServerOrigin
            )
        ) return false
        val protectedOrigin = config.protectedServerOrigin
        // A recorded protected origin must equal loginServer; only configs without one fall back
        // to comparing loginServer with legacyServer.
        if (protectedOrigin != null) {
            return protectedOrigin == config.loginServer
        }
        return config.loginServer == legacyServer
    }
}
