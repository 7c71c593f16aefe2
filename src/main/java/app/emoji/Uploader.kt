/*
 * Contract for a storage uploader: initialize it with a Context, then upload a local file,
 * reporting through UploadListener and given a CancelToken.
 */
package app.emoji

import android.content.Context
import app.util2.CancelToken

interface Uploader {
    fun initialize(context: Context): Boolean
    /**
     * @param localPath 本地地址
     */
    fun upload(
            md5: String, key: String, localPath: String, remoteUrl: String, token: String,
            cancelToken: CancelToken,
            listener: UploadListener
    )
}
