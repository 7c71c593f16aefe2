/*
 * Holds the fixed log tag that the clipboard code passes to its logger.
 */
package clipboard

object ClipboardLogTag {
    private val TAG = "Clipboard"

    fun getTag(): String {
        return TAG
    }
}
