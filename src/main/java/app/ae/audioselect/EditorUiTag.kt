/*
 * Holds the log tag that editor UI code passes to AppLogger.
 */
package app.ae.audioselect

object EditorUiTag {
    @JvmField
    val editorUiTag = "editorui"

    @JvmStatic
    fun getEditorUiTag() = editorUiTag
}
