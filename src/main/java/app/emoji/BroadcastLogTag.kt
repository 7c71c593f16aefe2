/*
 * Exposes one fixed log tag string through a getter; the value is never reassigned.
 */
package app.emoji

object BroadcastLogTag {
    private val TAG = "UdpBroadcast"

    fun getTag(): String {
        return TAG
    }
}
