/*
 * Supplies one fixed log tag for the point editing log messages.
 */
package app.calsario

object EditLogTag {
    private val TAG = "Point3DEdit"
    fun getTag():String{
        return TAG
    }
}
