/*
 * Log tag used by EffectUploader's commit and upload messages.
 */
package app.cache

object UploadLog {
    const val TAG: String = "transition uploader"
}
