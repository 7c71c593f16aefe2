package phoneauth

import android.net.Uri
import analytics.AppSetting

/**
 * The rules a sign-in must meet before it is saved or used: where it may come from (an https
 * origin, nothing but scheme, host and port) and which saved data make a usable session.
 */
object LoginValidator {
    @JvmStatic
    fun isSecureOrigin(origin: String?): Boolean {
        if (origin.isNullOrBlank()) return false
        val uri = Uri.parse(origin)
        val path = uri.path ?: ""
        return "https" == uri.scheme?.lowercase() && !uri.host.isNullOrBlank() &&
            (path.isEmpty() || path == "/") && uri.query == null && uri.fragment == null &&
            uri.userInfo == null
    }

    @JvmStatic
    fun isValidOrigin(origin: String?): Boolean = isSecureOrigin(origin)

    /**
     * A phone sign-in needs its token and the origin that issued it; an external (WeChat/QQ) one
     * needs a token or the external data to sign in again; so does a config saved before the
     * source was recorded.
     */
    @JvmStatic
    fun isValidLogin(
        loginSource: String?,
        hasExternalData: Boolean,
        hasLoginData: Boolean,
        protectedServerOrigin: String?
    ): Boolean = when (loginSource) {
        "phone" -> hasLoginData && isValidOrigin(protectedServerOrigin)
        "external", null -> hasLoginData || hasExternalData
        else -> false
    }

    /**
     * True when the captured user and token are still the current ones; a signed-out snapshot (no
     * token) stays current while nobody signs in, so a phone sign-in's own replies are kept.
     */
    @JvmStatic
    fun isSameSession(userId: String?, token: String?, currentUserId: String?, currentToken: String?): Boolean =
        userId == currentUserId && token == currentToken

    /**
     * The origin (scheme, host, port) of the API server this build talks to (setting e_server_url);
     * empty while none is set, which isSecureOrigin refuses, so requests fail before any call.
     */
    @JvmStatic
    fun protectedOrigin(isGooglePlay: Boolean): String {
        val uri = Uri.parse(AppSetting.getInstance().getServerUrl(null) ?: return "")
        val host = uri.host ?: return ""
        val port = if (uri.port == -1) "" else ":" + uri.port
        return uri.scheme + "://" + host + port
    }
}
