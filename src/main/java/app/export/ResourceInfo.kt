package app.export

/**
 * Holds the log tag of the video export messages.
 */
object ResourceInfo {
    private const val TAG = "VideoExporter"

    fun tag(): String {
        return TAG
    }
}
