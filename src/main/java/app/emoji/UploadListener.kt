/*
 * Callbacks an uploader uses to report progress, success, cancellation or failure per key.
 */
package app.emoji

import com.elrirel.network.UploadException

interface UploadListener {
    fun onSuccess(key: String, remoteUrl: String)
    fun onCancel(key: String)
    fun onError(key: String, ex: UploadException)
    fun onProgress(key: String, progress: Float)
}
