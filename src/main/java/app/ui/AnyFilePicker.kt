/*
 * Picker that accepts any MIME type; the callback gets the copied path.
 */
package app.ui

import app.callback.ActionCallback

class AnyFilePicker(onComplete: ActionCallback<String>) : FilePicker(onComplete, "*/*")
