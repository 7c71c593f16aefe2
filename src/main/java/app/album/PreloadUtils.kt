/*
 * Holds the preload log tag and a duration check.
 */
package app.album

object PreloadUtils {
    private const val tag = "preload"

    public fun getTag() : String = tag

    /**
     * Accepts 201 to 180000 ms.
     */
    public fun isValidDuration(duration : Long) : Boolean = duration > 200 && duration <= 180 * 1000
}
