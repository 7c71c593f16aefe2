/*
 * Builds the server base URL from a fixed default and an optional override. The default must name
 * an allowed host and have no user info, query, fragment or path, with a port that fits its
 * scheme, or require throws. An override may only pick the scheme on that same host.
 */
package app.analytics

import java.net.URI
import java.util.Locale

object ServerEndpointResolver {
    private val allowedHosts = setOf("www.primary.example", "api.secondary.example")

    // An override may only point at the same host, either over HTTPS or over the default's HTTP port.
    fun resolveBaseUrl(override: String?, business: String): String {
        val defaultUri = URI(business)
        val host = defaultUri.host?.lowercase(Locale.US)
        require(host in allowedHosts && defaultUri.userInfo == null &&
            defaultUri.query == null && defaultUri.fragment == null &&
            defaultUri.scheme in setOf("http", "https") &&
            defaultUri.port in setOf(-1, 80, 443, 8080) &&
            defaultUri.path.orEmpty().let { it.isBlank() || it == "/" })
        require(defaultUri.port in
            if (defaultUri.scheme == "https") setOf(-1, 443) else setOf(-1, 80, 8080))
        // Plain HTTP is kept for just one of the allowed hosts, keeping :8080 when present. Every
        // other case becomes https with no port.
        val defaultScheme = if (host == "www.primary.example" && defaultUri.scheme == "http") {
            "http://$host${if (defaultUri.port == 8080) ":8080" else ""}"
        } else "https://$host"
        if (override.isNullOrBlank()) return defaultScheme
        val overrideUri = URI(override)
        require(overrideUri.host?.lowercase(Locale.US) == host &&
            overrideUri.userInfo == null && overrideUri.query == null &&
            overrideUri.fragment == null &&
            overrideUri.path.orEmpty().let { it.isBlank() || it == "/" })
        // An HTTPS override on the default port always wins. An HTTP override is accepted only
        // when the default is HTTP too and the effective ports match, with -1 counting as 80. So
        // port 80 against a default of 8080 throws.
        return when {
            overrideUri.scheme == "https" && overrideUri.port in setOf(-1, 443) ->
                "https://$host"
            defaultScheme.startsWith("http://") && overrideUri.scheme == "http" &&
                (if (overrideUri.port == -1) 80 else overrideUri.port) ==
                    if (defaultUri.port == -1) 80 else defaultUri.port -> defaultScheme
            else -> throw IllegalArgumentException("Failed requirement.")
        }
    }
}
