/*
 * Uploads a local file to Qiniu storage through the Qiniu Android SDK and reports the outcome to
 * an UploadListener, always keyed by the file's md5. initialize must run before the first upload,
 * because the lazily built UploadManager reads recordDir on first use. The SDK drives three nested
 * adapters: one forwards progress for the matching key, one polls the CancelToken, and one turns
 * the final response into onSuccess or onError. Errors thrown while starting an upload go straight
 * to onError.
 */
package app.emoji

import android.content.Context
import app.util2.AppLogger
import app.util2.CancelToken
import com.elrirel.network.UploadException
import com.elrirel.network.uploadTag
import com.elrirel.utils.FileUtils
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
import org.json.JSONObject
import java.io.File

class QiniuUploader : Uploader {

    /**
     * Built on the first upload, so recordDir is read only at that point.
     */
    private val uploadManager: UploadManager by lazy { buildUploadManager() }
    lateinit var recordDir: String

    override fun initialize(context: Context): Boolean {
        // Directory where the SDK stores resume records for interrupted uploads.
        recordDir = FileUtils.combineDir(FileUtils.getUploadInfoDir(), "records")
        FileUtils.ensureDirectory(File(recordDir))
        return true
    }

    override fun upload(
            md5: String,
            savedKey: String,
            localPath: String,
            remoteUrl: String,
            token: String,
            cancelToken: CancelToken,
            listener: UploadListener
    ) {
        try {
            val params: MutableMap<String, String> = HashMap()
            // No MIME type is given, so the SDK chooses one, and CRC checking is enabled.
            val uploadOptions = UploadOptions(
                    params, null, true,
                    UploadProgressHandler(savedKey, listener, md5), UploadCancelSignal(cancelToken))
            // savedKey is the object key in the bucket; on success the listener gets the caller's
            // remoteUrl, not a URL taken from the response.
            uploadManager.put(
                    localPath,
                    savedKey,
                    token,
                    UploadCompletionHandler(localPath, listener, md5, remoteUrl),
                    uploadOptions)
        } catch (ex: Exception) {
            listener.onError(md5, UploadException(ex))
        }
    }

    fun buildUploadManager(): UploadManager {
        var recorder: FileRecorder? = null
        // If the recorder can't be created, including when recordDir was never set, recorder stays
        // null and uploads run without resume records.
        try {
            recorder = FileRecorder(recordDir)
        } catch (e: Exception) {
            AppLogger.error(uploadTag, e)
        }
        val keyGen: KeyGenerator = RecordKeyGenerator()
        val config = Configuration.Builder()
                .useHttps(true)
                .recorder(recorder, keyGen)
                .build()
        val dnscacheDir = Config.dnscacheDir
        // Makes sure the SDK's DNS cache directory exists before the manager is created.
        FileUtils.ensureDirectory(File(dnscacheDir))
        return UploadManager(config)
    }

    class RecordKeyGenerator : KeyGenerator {
        override fun gen(key: String, file: File): String {
            // Record name is the key, "_._", then the reversed absolute path. For example, key "a"
            // with file /x/y gives "a_._y/x/", so one key uploaded from different files keeps
            // separate records.
            return key + "_._" + StringBuffer(file.absolutePath).reverse()
        }
    }

    class UploadCompletionHandler(
            private val localPath: String,
            private val listener: UploadListener,
            private val md5: String,
            private val remoteUrl: String
    ) : UpCompletionHandler {
        /**
         * A missing info, a successful info and a failed info each lead to exactly one listener
         * call.
         */
        override fun complete(key: String?, info: ResponseInfo?, response: JSONObject?) {
            if (null == info) {
                AppLogger.error(uploadTag, "info of key:${localPath} is null")
                listener.onError(md5, UploadException("Missing upload response"))
            } else if (info.isOK) {
                listener.onSuccess(md5, remoteUrl)
            } else {
                val msg = info.toString()
                AppLogger.error(uploadTag, msg)
                listener.onError(md5, UploadException(info))
            }
        }

    }

    class UploadProgressHandler(
            private val key: String,
            private val listener: UploadListener,
            private val md5: String
    ) : UpProgressHandler {
        override fun progress(curkey: String?, percent: Double) {
            // Ignores progress reported for any other key.
            if (key == curkey)
                listener.onProgress(md5, percent.toFloat())
        }
    }

    class UploadCancelSignal(private val cancelToken: CancelToken) : UpCancellationSignal {
        override fun isCancelled(): Boolean {
            // The SDK polls this during the transfer and stops once the token reports
            // cancellation.
            return cancelToken.checkCancelled()
        }
    }
}
