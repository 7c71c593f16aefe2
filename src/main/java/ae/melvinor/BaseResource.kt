/*
 * Base for media sources that turn local files into remote ones in two phases: optional conversion
 * of clips through the resource manager's task holder, then upload of each file named by
 * getUploadFiles. countPending averages conversion progress, and upload starts transfers only once
 * it reaches 100. countUnresolved folds both phases into one figure, 0 to 9 while converting and
 * 10 upward while uploading. Upload bookkeeping lives in uploadInfos and is guarded by the
 * instance monitor, which onUploaded also takes from the upload callback. prepareUpload cancels
 * and clears that list so the next upload call rebuilds it.
 */
package ae.melvinor

import android.graphics.Bitmap
import app.album.CutTaskManager.CutTask
import app.catalog.FileRatio
import app.catalog.UploadTask
import app.util2.AppLogger
import app.util2.CancelToken
import app.callback.ResultCallback2
import com.elrirel.network.UploadFileManage
import com.elrirel.utils.FileUtils
import layout.ae.resourcemanage.ui.CropInfo
import callback.ResourceCallback
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseResource : MediaSource2 {
    private var cropInfo: CropInfo? = null

    override fun getCropInfo(): CropInfo? = cropInfo

    override fun setCropInfo(cropInfo: CropInfo?) {
        this.cropInfo = cropInfo
    }
    /**
     * Conversion jobs whose average progress drives countPending; an empty list counts as fully
     * converted.
     */
    val convertItems: ArrayList<ConvertItem> = ArrayList(1)

    /**
     * Holds one entry per file from getUploadFiles once upload has run; a non-empty list means
     * transfers were already started, and it is not rebuilt until prepareUpload clears it.
     */
    val uploadInfos: ArrayList<FileUpInfo> = ArrayList(1)
    /**
     * Filters run in order by applyFilters; the copy-on-write list lets iteration work on a
     * snapshot while filters are added or removed from another thread.
     */
    val filters = CopyOnWriteArrayList<BitmapFilter>()

    override fun upload(
        upload: UploadFileManage,
        calvivo: ResourceManager,
        fileration: FileRatio
    ): Int {
        // Returns 1 when every file is on the server and 0 while work remains; nothing starts
        // until conversion reports 100.
        val rate = countPending(calvivo)
        if (rate == 100) {
            val lcoalfiles = getUploadFiles()
            // Having no files to send counts as done.
            if (lcoalfiles.size < 1) {
                AppLogger.log("base", "not need to upload,lcoalfiles is 0")
                return 1
            }
            synchronized(this) {
                // Uploads were started by an earlier call, so only their state is reported here.
                if (uploadInfos.size > 0) {
                    if (uploadInfos.find { !it.uploaded.get() } == null) {
                        return 1
                    }
                    return 0
                }
                for (item in lcoalfiles) {
                    val name = FileUtils.getFileNameFromPath(item.first)!!
                    val relpath = calvivo.toResPath(name)
                    // A non-null entry for relpath is treated as already uploaded, and no task is
                    // started for it.
                    val resourceUrl: String? = fileration.getLocalPath(relpath)
                    val fileExt = item.second
                    val fileUpInfo: FileUpInfo
                    if (resourceUrl == null) {
                        AppLogger.log("base", "don't find so create and upload:" + item.first)
                        // An unreadable source throws while the lock is held; entries already
                        // added for earlier files stay in uploadInfos.
                        if (!FileUtils.isReadableFile(item.first)) {
                            throw java.lang.IllegalStateException("local file not exists,${item.first}")
                        }
                        val cancelUpload = CancelToken()
                        // The same CancelToken goes to the task and to the entry so that
                        // prepareUpload can stop the transfer.
                        fileUpInfo = FileUpInfo(null, cancelUpload)
                        val uploadTask =
                            UploadTask(
                                upload,
                                cancelUpload,
                                item.first,
                                fileExt,
                                null
                            ) { url ->
                                onUploaded(this, fileration, relpath, fileUpInfo, url)
                            }
                        // The entry is built first so that the completion lambda can capture it,
                        // then linked to its task so countUnresolved can read progress and
                        // failure.
                        fileUpInfo.uploader = uploadTask
                        uploadTask.startUpload()
                    } else {
                        AppLogger.log("base", "relpath:$relpath,found url:$resourceUrl")
                        fileUpInfo = FileUpInfo(null, uploaded = AtomicBoolean(true))
                    }
                    uploadInfos.add(fileUpInfo)
                }
                // Reaching 1 here means every file already had an entry in FileRatio.
                if (uploadInfos.find { !it.uploaded.get() } == null) {
                    AppLogger.log("base", "not need to upload,all is uploaded")
                    return 1
                }
                return 0
            }
        }
        return 0
    }

    override fun prepareUpload(upload: UploadFileManage) {
        synchronized(this) {
            // Each entry's token is cancelled before the list is dropped, so the next upload call
            // starts fresh tasks rather than reading the old ones.
            uploadInfos.forEach {
                it.cancelUpload.cancel()
            }
            uploadInfos.clear()
        }
    }

    override fun releaseResources(calvivo: ResourceManager) {
        // Cancels each submitted conversion and then forgets the items, which makes countPending
        // report 100 afterwards.
        convertItems.forEach {
            it.cancelConvert(calvivo)
        }
        convertItems.clear()
    }

    override fun preload(calvivo: ResourceManager) {
        if (convertItems.size <= 0) {
            convertItems.forEach {
                if (!FileUtils.isReadableFile(it.uri)) {
                    throw java.lang.IllegalStateException("uri is not accessible,local uri:${it.uri}")
                }
            }
            prepareUris(convertItems, calvivo)
            calvivo.saveModified(true)
            convertItems.forEach {
                it.startConvert(calvivo)
            }
        }
    }

    override fun getByteSize(): Long = 0

    override fun countUnresolved(calvivo: ResourceManager): Int {
        val rate = countPending(calvivo)
        // Below 100 the conversion phase maps to 0 to 9; for example, rate 75 gives 7.
        if (rate == 100) {
            var curr = 0
            synchronized(this) {
                uploadInfos.forEach {
                    // Finished entries add 100, pending ones add their task's progress scaled by
                    // 100, and a failed task aborts the count with an exception.
                    if (!it.uploaded.get()) {
                        it.uploader?.let {
                            if (it.failed) {
                                throw java.lang.IllegalStateException("failed to upload localfile:${it.localPath}")
                            }
                            curr = curr + (it.progress * 100).toInt()
                        }
                    } else {
                        curr = curr + 100
                    }
                }
                // Averages per entry and maps the result into 10 upward: entries at 100 and 0.5
                // progress give curr 150, and 0.9*150/2 = 67.5, so the result is 77. With no
                // entries 0.0/0 is NaN, toInt gives 0, and the result is 10.
                return 10 + (0.9 * curr / uploadInfos.size).toInt()
            }
        }
        return (rate * 0.1).toInt()
    }

    override fun countPending(calvivo: ResourceManager): Int {
        if (convertItems.size > 0) {
            var curr = 0
            convertItems.forEach {
                curr += it.getProgress(calvivo)
            }
            // Integer average; for example, items at 40 and 81 give 60.
            return curr / convertItems.size
        }
        return 100
    }

    /**
     * Subclass hook that preload calls with the conversion list and the manager.
     */
    abstract fun prepareUris(
        convertUris: java.util.ArrayList<ConvertItem>,
        calvivo: ResourceManager
    )

    /**
     * Pairs of local path and file extension; the path drives the resource-path lookup, and the
     * extension goes to UploadTask.
     */
    abstract fun getUploadFiles(): List<Pair<String, String>>

    abstract override fun getType(): Int

    /**
     * Each filter receives the previous filter's output; with no filters, src is returned as is.
     */
    fun applyFilters(src: Bitmap): Bitmap {
        var bitmap = src
        filters.forEach {
            bitmap = it.apply(bitmap)
        }
        return bitmap
    }

    /**
     * One clip conversion: the task holder cuts the range rawStart to rawEnd of uri, and the
     * outcome is delivered through changeAction.
     */
    open class ConvertItem(
        val pureAudio: Boolean,
        val uri: String,
        val rawStart: Long,
        val rawEnd: Long,
        val changeAction: ResultCallback2<String, Long, ResourceManager>
    ) {
        /**
         * Zero means no task is submitted; cancelConvert resets it but completion does not, so
         * startConvert submits at most once until cancelled.
         */
        var convertTaskId: Long = 0
        var lock: Any = Any()
        var convertedPath: String = ""
        /**
         * Percent done, as set by the task callbacks; every terminal callback sets 100, so
         * countPending can finish even when conversion fails.
         */
        var progress = 0

        open fun cancelConvert(calvivo: ResourceManager) {
            synchronized(lock) {
                if (convertTaskId != 0L) {
                    calvivo.stateHolder.cancelTask(convertTaskId)
                    convertTaskId = 0L
                }
            }
        }

        open fun getProgress(calvivo: ResourceManager): Int {
            return progress
        }

        open fun startConvert(calvivo: ResourceManager) {
            // Unlocked fast path; the check is repeated under the lock so that two callers cannot
            // both submit.
            if (convertTaskId != 0L)
                return
            synchronized(lock) {
                if (convertTaskId == 0L) {
                    if (!FileUtils.isReadableFile(uri)) {
                        throw java.lang.IllegalStateException("File not exists at: " + uri)
                    }
                    convertedPath =
                        calvivo.getCachedClipPath(uri, rawStart, rawEnd, pureAudio)

                    var ext = FileUtils.getFileExt(convertedPath)
                    if (ext.length < 1)
                        ext = "tmp"
                    // The task writes to a side path so convertedPath only ever receives a
                    // finished copy; for example, clip.mp4 becomes clip.mp4.mp4, and an
                    // extensionless clip becomes clip.tmp.
                    val resultPath = convertedPath + "." + ext

                    // Leftovers from an earlier run are removed before submitting.
                    FileUtils.deleteFile(resultPath)
                    FileUtils.deleteFile(convertedPath)

                    convertTaskId = calvivo.stateHolder.submitTask(
                        pureAudio,
                        uri,
                        rawStart,
                        rawEnd,
                        resultPath,
                        object :
                            ResourceCallback<CutTask> {
                            var progressCount = 0

                            override fun onComplete(obj: CutTask?) {
                                try {
                                    val stat = calvivo.stateHolder
                                    val result: String
                                    val timestamp: Long
                                    // On success the side file is copied over convertedPath and
                                    // removed; otherwise the raw uri is resolved and reported with
                                    // timestamp 0.
                                    if (stat.isSucceeded(obj!!)) {
                                        AppLogger.log("convert", uri + " is converted")
                                        timestamp = obj.getResultTimestamp()
                                        FileUtils.copyFile(resultPath, convertedPath)
                                        FileUtils.deleteFile(resultPath)
                                        result = convertedPath
                                    } else {
                                        timestamp = 0
                                        AppLogger.log(
                                            "convert",
                                            "failed to convert " + uri + ",so directly upload the raw resource"
                                        )
                                        result = calvivo.resolveUri(uri)
                                    }
                                    changeAction.onResult(result, timestamp, calvivo)
                                    progress = 100
                                } catch (e: Exception) {
                                    AppLogger.logException("convert", e)
                                    AppLogger.log(
                                        "convert",
                                        "failed to convert " + uri + ",so directly upload the raw resource"
                                    )
                                    val result = calvivo.resolveUri(uri)
                                    changeAction.onResult(result, 0, calvivo)
                                    progress = 100
                                }
                            }

                            override fun onStart(obj: CutTask?) {
                            }

                            override fun onError(obj: CutTask?, error: String?) {
                                AppLogger.log(
                                    "convert",
                                    "failed to convert " + uri + ",so directly upload the raw resource"
                                )
                                val result = calvivo.resolveUri(uri)
                                changeAction.onResult(result, 0, calvivo)
                                progress = 100
                            }

                            override fun onProgress(obj: CutTask?, curr: Long, total: Long) {
                                // curr is stored as is and total is ignored, so countPending
                                // treats the value as a percentage; every tenth call is logged.
                                progress = curr.toInt()
                                progressCount = progressCount + 1
                                if (progressCount % 10 == 0) {
                                    AppLogger.log("convert", "convert progress:$progress,url:$uri")
                                }
                            }
                        })
                }
            }
        }
    }

    companion object {
        fun onUploaded(
            videoResource: BaseResource,
            fileRatio: FileRatio,
            relpath: String,
            fileUpInfo: FileUpInfo,
            url: String?
        ) {
            // Takes the resource's monitor so the flag and uploader change together relative to
            // the scans in upload and countUnresolved; a null url throws here.
            synchronized(videoResource) {
                fileRatio.putRemoteUrl(relpath, url!!)
                AppLogger.log("base", "relpath:$relpath,url:$url")
                fileUpInfo.uploaded.set(true)
                fileUpInfo.uploader = null
            }
        }
    }

    /**
     * uploader is null when the file was already known, or after onUploaded has run; uploaded
     * defaults to false.
     */
    data class FileUpInfo(
        var uploader: UploadTask?,
        var cancelUpload: CancelToken = CancelToken(),
        var uploaded: AtomicBoolean = AtomicBoolean(false)
    )
}
