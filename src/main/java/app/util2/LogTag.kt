package app.util2

/**
 * The log tag of the app's general screens and helpers.
 */
object LogTag {
    const val TAG = "App"

    @JvmStatic
    fun getTag(): String = TAG
}
