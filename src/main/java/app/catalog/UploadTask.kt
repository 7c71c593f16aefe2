/*
 * Tracks one file upload so that repeated polls of startUpload start only one upload at a time and
 * otherwise report its progress. The done, uploading and failed flags and the progress value are
 * shared by the polling thread, the uploader's listener and the main thread. startUpload and the
 * listener both lock on the task instance. On success, onFinish receives the remote URL on the
 * main thread, and the task counts as done only if onFinish completes. After a failure, reset must
 * be called before startUpload will try again.
 */
package app.catalog

import com.elrirel.network.UploadException
import com.elrirel.network.UploadFileManage
import com.elrirel.utils.FileUtils
import app.callback.ActionCallback
import app.emoji.UploadListener
import app.util2.AppLogger
import app.util2.CancelToken
import app.util2.ThreadPools
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 上传任务
 */
open class UploadTask(
    val uploader: UploadFileManage,
    val cancelToken: CancelToken,
    val localPath: String,
    val fileExt: String,
    val fileId: String?,
    val onFinish: ActionCallback<String>,
) {
    @Volatile
    var done: Boolean = false
    val uploading = AtomicBoolean(false)
    var progress = 0F
    @Volatile
    var failed = false//之前上传过程有失败

    /**
     * Clears the failed mark so startUpload may retry. uploading is cleared only when the previous
     * run had failed, so a run still in progress is not restarted.
     */
    open fun reset() {
        AppLogger.error(UPLOAD_TAG, "start to init for :${localPath}")
        if (failed) {
            uploading.set(false)
        }
        failed = false
    }

    /**
     * The unlocked checks give a fast answer. The same checks repeat inside the lock so that two
     * callers cannot both start an upload.
     */
    fun startUpload(): Float {
        AppLogger.error(UPLOAD_TAG, "start to upload file:${localPath}")
        if (uploading.get()) {
            return progress
        }
        if (done) {
            return 1F
        }
        synchronized(this) {
            if (uploading.get()) {
                return progress
            }
            uploading.set(true)
            if (done) {
                return 1F
            }
            if (!FileUtils.isReadableFile(localPath)) {
                uploading.set(false)
                throw IllegalStateException("failed to upload,local file not exist:${localPath}")
            }
            // A previous failure blocks a new attempt until reset clears it.
            if (failed) {
                uploading.set(false)
                throw IllegalStateException("failed to upload localfile:${localPath}")
            }
            upload(fileId, localPath, fileExt, object : UploadListener {
                override fun onSuccess(key: String, remoteUrl: String) {
                    ThreadPools.postOnMain {
                        finishUpload(this@UploadTask,remoteUrl)
                    }
                }

                // Cancel leaves the task ready to start again, with progress set back to 0.1.
                override fun onCancel(key: String) {
                    uploading.set(false)
                    failed = false
                    progress = 0.1F
                    AppLogger.error(UPLOAD_TAG, "begin to upload,key:${key}")
                }

                override fun onError(key: String, ex: UploadException) {
                    synchronized(this@UploadTask){
                        uploading.set(false)
                        failed = true
                        AppLogger.error(UPLOAD_TAG, "failed to upload,key:${key},ex:${ex}")
                    }
                }

                override fun onProgress(key: String, curprogress: Float) {
                    // Maps upload progress into the range 0.1 to 0.99; for example, 0.5 gives
                    // 0.55. The value 1 is set only by finishUpload.
                    progress = (0.1F + curprogress * 0.9F).coerceAtMost(0.99F)
                }


                // done is set only if onFinish returns normally. If onFinish throws, the task is
                // marked failed, and uploading is cleared in either case.
                private fun finishUpload(task:UploadTask,remoteUrl:String) {
                    synchronized(task){
                        try {
                            task.onFinish.doAction(remoteUrl)
                            task.progress = 1F
                            task.failed = false
                            task.done = true
                        }catch (e:Exception){
                            task.failed = true
                            AppLogger.error(UPLOAD_TAG, e)
                        }finally {
                            task.uploading.set(false)
                        }

                    }
                }
            })//end upload
        }//end synchronized
        // Returns progress as it stands once the upload call has returned.
        return progress
    }

    fun upload(fileId: String?, uri: String, fileExt: String, listener: UploadListener) {
        uploader.upload(fileId, uri, fileExt, "",cancelToken, listener)
    }
}
