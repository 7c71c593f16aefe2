/*
 * Exposes a constant log tag as a property and, for Java callers, as a static getTag.
 */
package app.album

object ImageEnumerator {
    val TAG = "ImageEnuemrator"

    @JvmStatic
    fun getTag(): String {
        return TAG
    }


}
