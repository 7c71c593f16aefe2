/*
 * Supplies the shared log tag for video cutting and conversion messages.
 */
package app.album

object ConvertLogTag {
    private const val tag = "VideoConvert"
    public fun getTag() : String  = tag
}
