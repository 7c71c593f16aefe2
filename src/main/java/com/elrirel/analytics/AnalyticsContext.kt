/*
 * Holds the market, channel, version and build type for analytics events; create cleans the
 * channel and version, and valid checks all four fields.
 */
package com.elrirel.analytics

data class AnalyticsContext(
    val market: String = "domestic",
    val channel: String = "unknown",
    val appVersion: String = "0",
    val buildType: String = "debug",
) {
    /**
     * Allowed characters are letters, digits and _.:-. Because create does not check market or
     * build type, valid can still fail after create.
     */
    fun valid(): Boolean = market in setOf("domestic", "gplay") && channel.matches(Regex("[A-Za-z0-9_.:-]{1,48}")) && appVersion.matches(Regex("[A-Za-z0-9_.:-]{1,32}")) && buildType in setOf("debug", "release")

    companion object {
        // Invalid or missing channel and version values fall back to "unknown".
        fun create(market: String, channel: String?, version: String?, buildType: String) = AnalyticsContext(
            market,
            channel?.takeIf { it.matches(Regex("[A-Za-z0-9_.:-]{1,48}")) } ?: "unknown",
            version?.takeIf { it.matches(Regex("[A-Za-z0-9_.:-]{1,32}")) } ?: "unknown",
            buildType,
        )
    }
}
