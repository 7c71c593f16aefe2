/*
 * Exposes one fixed log tag string through a getter; the value is never reassigned.
 */
package app.emoji

object DiscoveryLogTag {
    private val TAG = "UDPDiscovery"

    fun getTag(): String {
        return TAG
    }
}
