package app.ui

import com.elrirel.utils.ActionCallback

/**
 * Accepts every MIME type by passing the wildcard to FilePicker.
 */
class AnyFilePicker(onComplete: ActionCallback<String>) : FilePicker(onComplete, "*/*")
