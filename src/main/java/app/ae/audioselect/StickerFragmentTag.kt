/*
 * Supplies the fixed log tag that CommonResPickerFragment uses for errors.
 */
package app.ae.audioselect

object StickerFragmentTag {
    const val TAG="StickerFrag"
    fun getTag(): String {
        return TAG
    }
}
