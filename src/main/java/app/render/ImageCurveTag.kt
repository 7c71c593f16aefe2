/*
 * Holds the fixed log tag string used for image curve messages.
 */
package app.render

object ImageCurveTag {
    private val tag: String = "ImageCurveToken"

    fun getTag(): String {
        return tag
    }
}
