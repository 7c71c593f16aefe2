/*
 * Provides the one log tag used for this package's error logs.
 */
package app.ae.audioselect

public object LogTags {
    private val TAG = "AudioEditorRes"

    fun getTag(): String {
        return TAG
    }
}
