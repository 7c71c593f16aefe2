/*
 * Uploads local files to Qiniu storage over HTTPS and reports progress, success and failure to an
 * UploadListener, always identified by the caller's md5. initialize sets recordDir. The lazily
 * built UploadManager reads recordDir once, on the first upload, to create a FileRecorder whose
 * record keys come from FileKeyGenerator. Each upload wraps the listener in a progress handler, a
 * completion handler and a cancellation check.
 */
package com.elrirel.network

import android.content.Context
import app.util2.CancelToken
import com.elrirel.utils.FileUtils
import app.util2.AppLogger
import com.qiniu.android.collect.Config
import com.qiniu.android.http.ResponseInfo
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.KeyGenerator
import com.qiniu.android.storage.UpCancellationSignal
import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UpProgressHandler
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import com.qiniu.android.storage.persistent.FileRecorder
import java.io.File
import org.json.JSONObject

class QiNiuUploadImpl: UploadService {
    /**
     * Converts SDK progress to a Float for the listener, but only when the reported key equals the
     * key this upload was started with; progress for any other key is ignored.
     */
    class UploadProgressHandler(private val savedKey: String, private val listener: UploadListener, private val md5: String): UpProgressHandler {
        override fun progress(s: String?, d: Double) {
            if (savedKey == s) {
                listener.onProgress(md5, d.toFloat())
            }
        }
    }

    class UploadCompleteHandler(private val localPath: String, private val listener: UploadListener, private val md5: String, private val remoteUrl: String): UpCompletionHandler {
        override fun complete(s: String?, info: ResponseInfo?, json: JSONObject?) {
            if (null == s) {
                AppLogger.error(NetworkLog.getTag(), "key is null")
                return
            }

            if (null == info) {
                AppLogger.error(NetworkLog.getTag(), "info of key:" + localPath + " is null")
                return
            }

            // A non-OK response is logged and passed to onFailure wrapped in UploadException; the
            // remote URL given at upload time reaches the listener only on success.
            if (info.isOK()) {
                listener.onSuccess(md5, remoteUrl)
            } else {
                val errString = info.toString()
                AppLogger.error(NetworkLog.getTag(), errString)
                listener.onFailure(md5, UploadException(info))
            }
        }
    }

    /**
     * Lets the SDK poll the caller's CancelToken while the upload runs.
     */
    class CancelChecker(private val cancelToken: CancelToken) : UpCancellationSignal {
        override fun isCancelled(): Boolean {
            return cancelToken.isCancelled()
        }
    }

    class FileKeyGenerator: KeyGenerator {
        override fun gen(key: String, file: File): String {
            // The record key is the key, then "_._", then the reversed absolute path; for key "k"
            // and path "/a/b.mp4" it gives "k_._4pm.b/a/".
            return key + "_._" + StringBuffer(file.absolutePath).reverse()
        }
    }

    private lateinit var recordDir: String

    /**
     * Built on the first access to value, which is inside upload, and reused by every later
     * upload.
     */
    private val uploadManagerLazy = lazy { createUploadManager() }

    private fun createUploadManager(): UploadManager {
        // Any exception here is logged and null is passed as the recorder, so manager creation
        // still succeeds; this includes an unset recordDir when initialize was not called first.
        val recorder = try {
            FileRecorder(recordDir)
        } catch (e: Exception) {
            AppLogger.error(NetworkLog.getTag(), e)
            null
        }

        val keyGen = FileKeyGenerator()

        // recorder 保存已上传的分片，keyGen 为每个文件生成记录的标识
        val configuration = Configuration.Builder()
                .useHttps(true)
                .recorder(recorder, keyGen)
                .build()

        // The Qiniu DNS cache directory is prepared before the manager is constructed.
        FileUtils.prepareDir(File(Config.dnscacheDir))

        return UploadManager(configuration)
    }

    override fun initialize(context: Context): Boolean {
        recordDir = FileUtils.combineDir(FileUtils.getRootDir(), "records")

        return true
    }

    override fun upload(md5: String, savedKey: String, localPath: String, remoteUrl: String, token: String, cancelToken: CancelToken
                        , listener: UploadListener) {
        try {
            val map = HashMap<String, String>()
            // Uses an empty custom params map, no mime type and CRC checking enabled, plus this
            // upload's own progress and cancel handlers.
            val options = UploadOptions(map, null, true, UploadProgressHandler(savedKey, listener, md5), CancelChecker(cancelToken))
            uploadManagerLazy.value.put(localPath, savedKey, token, UploadCompleteHandler(localPath, listener, md5, remoteUrl), options)
        } catch (e: Exception) {
            listener.onFailure(md5, UploadException(e))
        }
    }

}
