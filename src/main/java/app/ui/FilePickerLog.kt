/*
 * Holds the log tag that FilePicker uses for its messages.
 */
package app.ui

object FilePickerLog {
    fun getTag() = TAG

    const val TAG = "FilePicker"
}
