/*
 * Builds a ServerAiSession from the login manager's current config, or returns null when there is
 * no config or no login data.
 */
package layout.aftereffects.ai

import app.login.LoginSessionManager

class LoginSessionProvider : AiSessionSource {
    companion object {
        fun currentSession(): ServerAiSession? {
            // The config, login data and generation are all read inside one synchronized block on
            // the manager's lock.
            return synchronized(LoginSessionManager.getLock()) {
                LoginSessionManager.let { manager ->
                    val config = manager.getConfig() ?: return@synchronized null
                    val loginData = config.loginData ?: return@synchronized null
                    // A missing user id, token or token type becomes an empty string. The
                    // protected server origin is used before the login server.
                    ServerAiSession(
                        loginData.userId.orEmpty(),
                        loginData.access_token.orEmpty(),
                        loginData.token_type.orEmpty(),
                        config.protectedServerOrigin ?: config.loginServer.orEmpty(),
                        manager.getGeneration(),
                        config.isAnonymousLogin
                    )
                }
            }
        }
    }
}
