/*
 * Holds the one log tag that the image resource code passes to its logger calls.
 */
package ae.melvinor

object ImageLog {
    private val TAG = "ImageAE"

    fun getTag():String{
        return TAG
    }
}
