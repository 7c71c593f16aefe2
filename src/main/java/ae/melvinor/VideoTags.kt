/*
 * Holds the shared log tag that VideoResource passes to AppLogger.
 */
package ae.melvinor

private val TAG = "Video"

internal val tag: String
    get() {
        return TAG
    }
