/*
 * Queues file uploads keyed by MD5, persists each queue record through IStringPersist, and reports
 * per-path events to listeners registered in ListenerCenter. upload() registers a listener and
 * cancel token, then finds or creates the record and starts one background thread. That thread
 * calls processUploads every 5 seconds. Each pass sorts records into cancelled, out-of-retries,
 * needing a token or ready to upload, then requests tokens from UploadUrlStore or hands files to
 * Uploader. Token and upload callbacks come back through applyUploadTokens, notifyFailed and
 * onUploadComplete. The lock on uploadItems also guards fetchTokens and uploadingItems, while
 * md5ToCancelTokens has its own lock.
 */
package com.elrirel.network

import android.content.Context
import android.text.TextUtils
import app.emoji.UploadListener
import app.emoji.Uploader
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.CancelToken
import app.util2.ListUtils
import app.util2.ListenerCenter
import app.util2.Md5Utils
import app.util2.ThreadPools
import com.elrirel.R
import com.elrirel.data.QiNiuUploadUrlItem
import com.elrirel.data.UploadInputInfo
import com.elrirel.utils.FileUtils
import layout.ae.persist.IStringPersist
import java.io.Serializable

/**
 * A failed Uploader.initialize aborts construction with IllegalStateException, so no instance
 * exists without a working uploader.
 */
class UploadFileManage(
    internal val context: Context,
    private val uploadImpl: Uploader,
    private val persist: IStringPersist,
    private val uploadTokenFetch: UploadUrlStore
) : Serializable {
    /**
     * The upload thread reads this flag and exit() writes it. Once it is false, the current loop
     * ends after its sleep, and any thread started later by ensureUploadThread leaves its loop at
     * once.
     */
    @Volatile
    private var running: Boolean = true

    /**
     * Runs before the properties declared below are initialized, so it may only touch constructor
     * parameters.
     */
    init {
        if (!uploadImpl.initialize(context)) {
            throw IllegalStateException("Failed to init upload impl")
        }
        persist.init()
    }

    /**
     * Passed to uploadImpl with every upload. Callbacks arrive with the MD5 used as upload key,
     * are matched to the queued record, and are then re-fired once per local path of that record.
     */
    private val uploadListener = object : UploadListener {
        override fun onSuccess(md5: String, remoteUrl: String) {
            onUploadComplete(md5, remoteUrl)
        }

        override fun onProgress(md5: String, progress: Float) {
            synchronized(uploadItems) {
                val item = uploadItems.firstOrNull {
                    it.fileMd5 == md5
                }
                item?.let {
                    notifyProgress(asSingleList(it), progress)
                }
            }
        }

        // Removing the record from uploadingItems lets the next processUploads pass hand it to the
        // uploader again, as long as notifyFailed left its retry count below the limit.
        override fun onError(md5: String, ex: UploadException) {
            synchronized(uploadItems) {
                val item = uploadItems.firstOrNull {
                    it.fileMd5 == md5
                }
                item?.let {
                    uploadingItems.remove(it)
                    notifyFailed(asSingleList(it), ex)
                }
            }
        }

        // A cancel from the uploader is re-announced as a begin event, not as a failure. Removal
        // for cancellation happens in processUploads.
        override fun onCancel(md5: String) {
            synchronized(uploadItems) {
                val item = uploadItems.firstOrNull {
                    it.fileMd5 == md5
                }
                item?.let {
                    notifyBegin(asSingleList(it))
                }

            }
        }

    }

    /**
     * Fires "onBeginUpload" for every local path of every record. The delivery calls each
     * registered listener's onCancel with that path.
     */
    private fun notifyBegin(ups: List<UploadItemInfo>) {
        ups.forEach {
            it.localPaths.forEach {
                val path = it
                ListenerCenter.getInstance().fire(
                    uploadKey(it),
                    "onBeginUpload",
                    object : ListenerCenter.FireCallback<UploadListener> {
                        override fun deliver(callback: UploadListener?, userToken: Any?) {
                            callback?.onCancel(path)
                        }
                    })
            }
        }
    }

    /**
     * Delivers onSuccess(path, remoteUrl) to listeners of every local path. The record's remoteUrl
     * must already be set, as onUploadComplete and upload() do before calling this.
     */
    fun notifyFinish(ups: List<UploadItemInfo>) {
        ups.forEach {
            val item = it
            it.localPaths.forEach {
                val path = it
                ListenerCenter.getInstance().fire(
                    uploadKey(it),
                    "onFinish",
                    object : ListenerCenter.FireCallback<UploadListener> {
                        override fun deliver(callback: UploadListener?, userToken: Any?) {
                            callback?.onSuccess(path, item.remoteUrl)
                        }
                    })
            }
        }

    }

    /**
     * Every path of a record gets the same progress value, because the uploader reports progress
     * per MD5 and not per path.
     */
    private fun notifyProgress(ups: List<UploadItemInfo>, progress: Float) {
        ups.forEach {
            it.localPaths.forEach {
                val path = it
                ListenerCenter.getInstance().fire(
                    uploadKey(it),
                    "onProgress",
                    object : ListenerCenter.FireCallback<UploadListener> {
                        override fun deliver(callback: UploadListener?, userToken: Any?) {
                            callback?.onProgress(path, progress)
                        }
                    })
            }
        }
    }


    /**
     * Listeners are stored under uploadKey(localPath), so they hear events for that path only. Two
     * paths with the same MD5 share one record, and each path's listeners are notified.
     */
    fun addOnUploadListener(localPath: String, listener: UploadListener) {
        ListenerCenter.getInstance().addListener(uploadKey(localPath), listener, null)

    }

    /**
     * One record per file MD5, stored in persist under that MD5. localPaths collects every path
     * that asked for the same content. currentRetryCount is compared against kMaxRetryCount, and
     * uploadInfo plus tokenExpiredTime hold the last upload token.
     */
    class UploadItemInfo(
        val fileMd5: String,
        val fileExt: String,
        val fileType: String,
        var uploaded: Boolean = false,
        var localPaths: ArrayList<String> = ArrayList(),
        var currentRetryCount: Int = 0,
        var tokenExpiredTime: Long = 0,
        var uploadInfo: QiNiuUploadUrlItem? = null,
        var remoteUrl: String = ""
    ) : Serializable {
        /**
         * A token counts as stale 10 minutes (600,000 ms) before it expires. For example, a token
         * expiring 5 minutes from now returns true, and one expiring 30 minutes from now returns
         * false. Uploaded records never need a token.
         */
        fun needFetchUploadToken(): Boolean {
            return (!uploaded && (uploadInfo == null
                    || tokenExpiredTime <= System.currentTimeMillis() + 10 * 60 * 1000))
        }

        /**
         * Returns the first path in localPaths that FileUtils reports readable, or null when none
         * is. forEach yields Unit, so the elvis branch runs only when localPaths itself is null,
         * and then it resets the field to an empty list.
         */
        val validLocalPath: String?
            get() {
                localPaths?.iterator()?.forEach {
                    val localFile = it
                    if (FileUtils.isReadableFile(localFile!!)) {
                        return localFile
                    }
                } ?: let {
                    localPaths = ArrayList<String>()
                }
                return null
            }
    }

    //正在向服务器申请Token
    private val fetchTokens = ArrayList<UploadItemInfo>()

    //正在上传
    private val uploadingItems = ArrayList<UploadItemInfo>()

    /**
     * Creates the MD5's token list on first use, drops tokens that are already cancelled, and then
     * appends the new one. The list is therefore never left empty here, which matters because
     * isAllCanceled treats an empty list as cancelled.
     */
    fun addCanceleToken(md5: String, cancelToken: CancelToken) {
        synchronized(md5ToCancelTokens) {
            md5ToCancelTokens.get(md5)?.let {

            } ?: let {
                val arr = ArrayList<CancelToken>()
                md5ToCancelTokens.put(md5, arr)
            }
            val token = md5ToCancelTokens.get(md5)
            token?.removeAll { t -> t.checkCancelled() }
            token?.add(cancelToken)
        }
    }

    /**
     * Guarded by its own lock, which is sometimes taken while uploadItems is already held.
     */
    private val md5ToCancelTokens = HashMap<String, ArrayList<CancelToken>>()
    /**
     * The in-memory queue. Its monitor also guards fetchTokens and uploadingItems, so those three
     * lists are only changed together under this lock.
     */
    private val uploadItems = ArrayList<UploadItemInfo>()

    private var thread: Thread? = null
    private val threadLock: Object = Object()

    /**
     * Double-checked start. The unlocked check skips the lock once a thread exists, and the locked
     * re-check stops two callers from both creating one.
     */
    private fun ensureUploadThread() {
        thread?.let {
            return
        }
        synchronized(threadLock) {
            thread?.let {
                return
            }

            thread = Thread {
                try {
                    // Any exception, including an InterruptedException from sleep, ends the loop.
                    // It is logged, and the next upload() call starts a fresh thread.
                    while (running) {
                        processUploads()
                        Thread.sleep(5000)
                    }
                } catch (e: java.lang.Exception) {
                    AppLogger.logException(UploadManageFactory.getUploadTag(), e)
                } finally {
                    synchronized(threadLock) {
                        thread = null
                    }
                }
            }
            thread?.start()
        }
    }

    fun exit() {
        running = false
    }

    /**
     * Retry ceiling shared by scheduling, failure handling and the network-off path. A record
     * whose count reaches 5 is removed from the queue on the next pass with network available.
     */
    private val kMaxRetryCount = 5
    /**
     * One scheduling pass, run under the uploadItems lock. Records are first sorted into four
     * local lists, and only then are the side effects done (removal, token request, upload). This
     * keeps the loop from changing the list it is walking.
     */
    private fun processUploads() {
        val needTokenItems = ArrayList<UploadItemInfo>()
        val canceledItems = ArrayList<UploadItemInfo>()
        val failedItems = ArrayList<UploadItemInfo>()
        val uploadItems = ArrayList<UploadItemInfo>()
        synchronized(this.uploadItems) {
            if (AppUtils.isNetworkAvailable(context)) {
                this.uploadItems.forEach { uploadItem ->
                    uploadItem?.let {

                        // Records already uploaded, already handed to the uploader, or waiting for
                        // a token are left alone. This stops a second token request or a double
                        // upload while an earlier one is still in flight.
                        if (null == it.fileMd5 || it.uploaded) {
                            return@forEach
                        }
                        if (uploadingItems.contains(it)) {
                            return@forEach
                        }
                        if (fetchTokens.contains(it)) {
                            return@forEach
                        }
                        // Checked before token or upload work, so a cancelled record never starts
                        // a new request. A record with no registered cancel tokens is never
                        // treated as cancelled.
                        if (isAllCanceled(it.fileMd5)) {
                            AppLogger.error(
                                UploadManageFactory.getUploadTag(),
                                "md5:${it.fileMd5},path:${it.localPaths.get(0)} is canceled")
                            canceledItems.add(it)
                            return@forEach
                        }
                        // Adding to fetchTokens here, inside the lock, is what makes the earlier
                        // contains check skip this record on later passes until the token response
                        // comes back.
                        if (it.needFetchUploadToken()) {
                            if (!fetchTokens.contains(it)) {
                                if (it.currentRetryCount < kMaxRetryCount) {
                                    needTokenItems.add(it)
                                    fetchTokens.add(it)
                                } else {
                                    failedItems.add(it)
                                    AppLogger.error(
                                        UploadManageFactory.getUploadTag(),
                                        "need fetch uploadtoken,${it.localPaths.get(0)},currentretry:${it.currentRetryCount},max:${kMaxRetryCount}"
                                    )
                            }
                            }
                        } else {
                            // Being put into uploadingItems is what the uploadListener and
                            // applyUploadTokens later undo. Until then the record is skipped on
                            // every pass.
                            if (!uploadingItems.contains(it)) {
                                if (it.currentRetryCount < kMaxRetryCount) {
                                    uploadItems.add(it)
                                    uploadingItems.add(it)
                                    AppLogger.error(
                                        UploadManageFactory.getUploadTag(),
                                        "need upload,${it.localPaths.get(0)}"
                                    )
                                } else {
                                    failedItems.add(it)
                                    AppLogger.error(
                                        UploadManageFactory.getUploadTag(),
                                        "need upload,out of retrycount"
                                    )
                                }
                            }
                        }
                    }
                }

                // Cancelled records leave the queue and lose their cancel tokens, but stay
                // persisted. A later upload() of the same MD5 reloads them from persist.
                if (canceledItems.size > 0) {
                    canceledItems.forEach {
                        this.uploadItems.remove(it)
                        synchronized(md5ToCancelTokens) { md5ToCancelTokens.remove(it.fileMd5) }
                        persist.putValue(it.fileMd5, it)

                        AppLogger.error(
                            UploadManageFactory.getUploadTag(),
                            "cancel upload,local:${it.localPaths.get(0)}")
                        it.localPaths.forEach {
                            val localpath=it
                            ListenerCenter.getInstance().fire(
                                uploadKey(it),
                                "onFail",
                                object : ListenerCenter.FireCallback<UploadListener> {
                                    override fun deliver(callback: UploadListener?, userToken: Any?) {
                                        callback?.onError(
                                            localpath,
                                            UploadException(
                                                true,
                                                false,
                                                "user cancel"
                                            )
                                        )

                                    }
                                })

                        }
                    }

                }
                // The record is persisted with its exhausted count before removal. A later
                // upload() reloads it and resets currentRetryCount to 0, which is the only way it
                // is retried.
                if (failedItems.size > 0) {
                    failedItems.forEach {
                        //到了重试次数，从上传队列移除
                        this.uploadItems.remove(it)
                        persist.putValue(it.fileMd5, it)

                        AppLogger.error(
                            UploadManageFactory.getUploadTag(),
                            "failed to upload,out of maxretry,local:${it.localPaths.get(0)}")
                        it.localPaths.forEach {
                            val localPath=it
                            ListenerCenter.getInstance().fire(
                                uploadKey(it),
                                "onFail",
                                object : ListenerCenter.FireCallback<UploadListener> {
                                    override fun deliver(callback: UploadListener?, userToken: Any?) {
                                        callback?.onError(
                                            localPath,
                                            UploadException(
                                                false,
                                                false,
                                                "out of maxretry"
                                            )
                                        )

                                    }
                                })

                        }
                    }

                }
                // The token request is asynchronous. Its callbacks re-acquire the uploadItems
                // lock, because they may run on another thread after this pass has released it.
                if (needTokenItems.size > 0) {
                    val arr = toInputInfos(needTokenItems)
                    AppLogger.error(UploadManageFactory.getUploadTag(), "start to get tokens")
                    uploadTokenFetch.requestUploadUrls(
                        arr,
                        object : HttpManage.TransferListener<List<QiNiuUploadUrlItem>> {
                            override fun onProgress3(url: String?, total: Long, recieved: Long) {
                            }

                            // Records that applyUploadTokens left still needing a token are failed
                            // with a retry counted. These are records with no matching MD5 in the
                            // reply, or whose token lasts 10 minutes or less, since
                            // needFetchUploadToken then stays true.
                            override fun onSuccess(uploadInfos: List<QiNiuUploadUrlItem>?) {
                                AppLogger.error(
                                    UploadManageFactory.getUploadTag(),
                                    "finish get tokens"
                                )
                                synchronized(this@UploadFileManage.uploadItems) {
                                    //从正在申请Token的列表移除
                                    needTokenItems.forEach { fetchTokens.remove(it) }
                                    if (uploadInfos != null) {
                                        applyUploadTokens(needTokenItems, uploadInfos)
                                    } else {
                                        applyUploadTokens(
                                            needTokenItems,
                                            ListUtils.emptyList()
                                        )
                                    }
                                    notifyFailed(
                                        needTokenItems.filter { it.needFetchUploadToken() },
                                        UploadException("no upload token returned")
                                    )
                                }
                            }

                            // Passing an empty list to applyUploadTokens only clears the records
                            // from uploadingItems. notifyFailed then counts a retry, so the next
                            // pass asks for a token again until the limit is reached.
                            override fun onError(status: HttpManage.eTYNetworkStatus, ex: Exception) {
                                AppLogger.error(
                                    UploadManageFactory.getUploadTag(),
                                    "get uptoken failed${ex}code:$status"
                                )
                                synchronized(this@UploadFileManage.uploadItems) {
                                    needTokenItems.forEach { fetchTokens.remove(it) }
                                    applyUploadTokens(
                                        needTokenItems,
                                        ListUtils.emptyList()
                                    )
                                    notifyFailed(needTokenItems, UploadException(ex))
                                }
                            }

                        })
                }
                // uploadInfo is non-null here, because records reach this list only when
                // needFetchUploadToken was false and they were not uploaded.
                if (uploadItems.size > 0) {
                    val validFiles = ArrayList<UploadItemInfo>()
                    notifyBegin(uploadItems)
                    uploadItems.forEach {
                        val validPath = it.validLocalPath
                        AppLogger.error(UploadManageFactory.getUploadTag(), "do upload ${validPath}")

                        if (null != validPath) {
                            val fileId = it.fileMd5
                            val key=fileId
                            uploadImpl.upload(
                                key,
                                it.uploadInfo!!.savedKey,
                                validPath,
                                it.uploadInfo!!.dataStoreUrl,
                                it.uploadInfo!!.uploadToken,
                                CancelToken {
                                   this@UploadFileManage.isAllCanceled(fileId)

                                }, uploadListener
                            )
                        }else{
                            // validFiles collects records with no readable local path. They are
                            // removed and reported by handleMissingFiles after the loop.
                            validFiles.add(it)
                        }
                    }
                    if(validFiles.size>0){
                        handleMissingFiles(validFiles)
                    }

                }
            } else {
                // With no network, every pending record below the limit is raised to
                // kMaxRetryCount and failed at once. These records stay queued, and on the first
                // pass with network they go to failedItems and are removed, firing onFail again.
                this.uploadItems.forEach { item ->
                    item?.let {
                        if (!it.uploaded && it.currentRetryCount < kMaxRetryCount) {
                            it.currentRetryCount = kMaxRetryCount
                            persist.putValue(it.fileMd5, it)
                            AppLogger.error(
                                UploadManageFactory.getUploadTag(),
                                "failed to upload,network off,local:${it.localPaths.get(0)}")
                            //设置至最大次数
                            it.localPaths.forEach {
                                val path = it
                                ListenerCenter.getInstance().fire(
                                    uploadKey(it),
                                    "onFail",
                                    object : ListenerCenter.FireCallback<UploadListener> {
                                        override fun deliver(callback: UploadListener?, userToken: Any?) {
                                            callback?.onError(
                                                path,
                                                UploadException(
                                                    false,
                                                    false,
                                                    context.getString(R.string.status_networkoff)
                                                )
                                            )
                                        }
                                    })

                            }
                        }

                    }
                }

            }
        }
    }

    /**
     * Shared failure path for token and upload errors. Every failure counts toward the retry limit
     * unless the exception is a cancellation.
     */
    private fun notifyFailed(needTokenItems: List<UploadItemInfo>, ex: UploadException) {
        synchronized(this.uploadItems) {
            needTokenItems?.forEach {
                if (!ex.isCanceled) {
                    it.currentRetryCount++
                }
                // Clearing the token and its expiry makes needFetchUploadToken true, so the next
                // pass requests a fresh token instead of reusing the rejected one.
                if (ex.isBadToken) {
                    it.uploadInfo = null
                    it.tokenExpiredTime = 0
                }
                // A bad-token failure stays silent while retries remain, so the record can recover
                // quietly. For example, a count of 2 becomes 3 and no one is told, but a count of
                // 4 becomes 5 and listeners receive onError.
                persist.putValue(it.fileMd5, it)
                //token无效且未超过重试次数时不通知，等重新获取token后继续上传
                if (!( ex.isBadToken &&
                            it.currentRetryCount < kMaxRetryCount )) {
                    it.localPaths.forEach {
                        val localPath = it
                        ListenerCenter.getInstance().fire(
                            uploadKey(it),
                            "onFail",
                            object : ListenerCenter.FireCallback<UploadListener> {
                                override fun deliver(callback: UploadListener?, userToken: Any?) {
                                    callback?.onError(localPath, ex)
                                }
                            })

                    }
                }
            }
        }
    }

    /**
     * Work runs on a non-network pool thread, and listeners are told of the result later.
     * uploadId, when non-empty, replaces the file MD5 as the record key. fileExt and fileType are
     * used only when a new record has to be created.
     */
    fun upload(
        uploadId: String?,
        localPath: String,
        fileExt: String,
        fileType: String,
        uploadCancelToken: CancelToken? = null,
        listener: UploadListener? = null
    ) {
        ThreadPools.submitNonNetwork {
            AppLogger.error(UploadManageFactory.getUploadTag(), "start to upload $localPath,filesize:${FileUtils.formatFileSize(FileUtils.getAvailableSize(localPath))}")
            // When the MD5 cannot be computed, only the listener passed in is told, on the main
            // thread. Nothing is queued and no listener is registered.
            var md5 = if(!TextUtils.isEmpty(uploadId)) uploadId!! else Md5Utils.fileMd5ForPath(localPath, true)
            if (TextUtils.isEmpty(md5)) {
                AppLogger.error(
                    UploadManageFactory.getUploadTag(), "failed to get md5 of ${localPath}"
                )
                listener?.let {
                    ThreadPools.postOnMain {
                        notifyMissingFile(listener, localPath)
                    }
                }
                return@submitNonNetwork
            }
            listener?.let {
                addOnUploadListener(localPath, listener)
            }

            // Without a cancel token, earlier tokens for this MD5 are discarded, so an earlier
            // cancel no longer stops this new request.
            uploadCancelToken?.let {
                addCanceleToken(md5, it)
            } ?: synchronized(md5ToCancelTokens) { md5ToCancelTokens.remove(md5) }
            synchronized(uploadItems) {
                //本次对列
                var md5Items: UploadItemInfo? = uploadItems.firstOrNull {
                    it.fileMd5 == md5
                }
                //持久化记录
                if (md5Items == null) {
                    md5Items = persist.getValue(md5, UploadItemInfo::class.java)
                    md5Items?.let {
                        uploadItems.add(it)
                    }
                }
                if (md5Items == null) {
                    md5Items = UploadItemInfo(md5, fileExt, fileType)
                    AppLogger.error(UploadManageFactory.getUploadTag(), "create uploafile ,for $localPath")
                    uploadItems.add(md5Items)
                }
                val item = md5Items

                // An explicit upload() call always grants a full set of retries, including to
                // records that earlier ran out.
                item!!.currentRetryCount = 0
                if (!item.localPaths.contains(localPath)) {
                    item.localPaths.add(localPath)
                }
                // The stored remoteUrl is reused only for an uploaded record. Otherwise UrlCache
                // is asked by MD5, which onUploadComplete fills on success.
                var remoteUrl = if (item.uploaded && HttpManage.isLocalFile(item.remoteUrl)) {
                    item.remoteUrl
                } else {
                    UrlCache.instance.loadUrl(md5)
                }
                //有返回值才是url.不然就是文件
                if (HttpManage.isLocalFile(remoteUrl)) {
                    // A URL accepted by HttpManage.isLocalFile is treated as already uploaded.
                    // Begin and finish fire at once, and the thread is not started for this call.
                    item.remoteUrl = remoteUrl!!
                    item.uploaded = true
                    AppLogger.error(
                        UploadManageFactory.getUploadTag(),
                        "not need to  upload ," + localPath
                    )
                    notifyBegin(ListUtils.asList(item))
                    notifyFinish(ListUtils.asList(item))
                    persist.putValue(md5, item)
                    //已经在缓存中了
                    return@submitNonNetwork
                }
                item.uploaded = false
                // A begin event fires here only when a valid token is already held. Otherwise
                // begin waits for the pass that actually uploads.
                if (!item.needFetchUploadToken()) {
                    AppLogger.error(UploadManageFactory.getUploadTag(), "not need to get upload token,${localPath}")
                    notifyBegin(ListUtils.asList(item))
                }
                persist.putValue(md5, item)
            }
            // Called on every queued request, which restarts the worker if it ended after an
            // exception.
            ensureUploadThread()

        }
    }

    /**
     * Listener keys are per local path, so registering, firing and removing all have to use this
     * same prefix.
     */
    fun uploadKey(localPath: String): String {
        return "uploadfile_${localPath}"
    }

    /**
     * Calls the listener directly, since it may not have been registered in ListenerCenter yet.
     */
    private fun notifyMissingFile(listener: UploadListener?, path: String) {
        listener?.onError(path, UploadException("File not exists for path:$path"))
    }

    fun removeOnUploadListener(localPath: String, listener: UploadListener) {
        ListenerCenter.getInstance().removeListener(uploadKey(localPath), listener)

    }

    /**
     * Removes every listener registered for the path, unlike the overload above, which removes one
     * listener.
     */
    fun removeOnUploadListener(localPath: String) {
        ListenerCenter.getInstance().removeTarget(uploadKey(localPath))

    }
    /**
     * Returns false when the MD5 has no token list. Otherwise it returns true only when no token
     * reports not-cancelled, which also makes an empty list count as cancelled.
     */
    fun isAllCanceled(md5: String): Boolean {
        synchronized(md5ToCancelTokens) {
            val cancelTokens = md5ToCancelTokens.get(md5)
            cancelTokens?.let {
                return it.firstOrNull {
                    return@firstOrNull it.checkCancelled().not()
                } == null
            }
            return false
        }
    }

    /**
     * Keeps list order and passes md5, type and ext in that order to UploadInputInfo.
     */
    private fun toInputInfos(it: List<UploadItemInfo>): List<UploadInputInfo> {
        return it.map {
            return@map UploadInputInfo(it.fileMd5, it.fileType, it.fileExt)
        }.toList()
    }

    private fun asSingleList(it: UploadItemInfo): List<UploadItemInfo> {
        return ListUtils.asList(it)
    }

    /**
     * Matches each token reply to a record by MD5. Records with no match are left unchanged, and
     * the caller's needFetchUploadToken filter fails them.
     */
    private fun applyUploadTokens(
        needTokenItems: List<UploadItemInfo>, uploadInfos: List<QiNiuUploadUrlItem>
    ) {
        val finishItem = ArrayList<UploadItemInfo>()
        synchronized(uploadItems) {
            uploadingItems.removeAll(needTokenItems)
            if (uploadInfos.size > 0) {
                needTokenItems.forEach {
                    val findInfo = uploadInfos.firstOrNull { info -> return@firstOrNull info?.md5 == it.fileMd5 }
                    if (findInfo != null) {
                        //已经上传，那么就跳过。继续上传其他文件
                        if (findInfo.alreadyExists && !TextUtils.isEmpty(findInfo.dataStoreUrl)) {
                            // The server already holds this content, so the record finishes
                            // without an upload.
                            it.remoteUrl = findInfo!!.dataStoreUrl!!
                            it.uploaded = true
                            finishItem.add(it)
                        } else {
                            it.uploadInfo = findInfo
                            // expiredTimeByM is in minutes. For example, 30 gives now + 1,800,000
                            // ms, and needFetchUploadToken turns true again after about 20
                            // minutes.
                            it.tokenExpiredTime =
                                System.currentTimeMillis() + findInfo.expiredTimeByM * (60 * 1000L)
                            persist.putValue(it.fileMd5, it)
                        }

                    }

                }
            }
        }
        // Completion runs after the inner lock is released, though callers of onSuccess still hold
        // the uploadItems monitor, which is reentrant.
        finishItem.forEach {
            onUploadComplete(it.fileMd5, it.remoteUrl);
        }
    }

    /**
     * The URL goes into UploadUrlStore even when no queued record matches. The record is marked
     * uploaded and persisted, cached in UrlCache for later upload() calls, and its cancel tokens
     * are dropped.
     */
    private fun onUploadComplete(fileId: String, url: String) {
        uploadTokenFetch.cacheUploadUrl(fileId, url)

        synchronized(uploadItems) {
            val item = uploadItems.firstOrNull() {
                return@firstOrNull it.fileMd5 == fileId
            }
            item?.let {
                uploadingItems.remove(it)
                it.uploaded = true
                it.remoteUrl = url
                persist.putValue(fileId, item)
                UrlCache.instance.saveUrl(fileId, url)
                synchronized(md5ToCancelTokens) { md5ToCancelTokens.remove(fileId) }
                notifyFinish(ListUtils.asList(it))
            }
        }

    }

    /**
     * Missing files are not retried. Their records leave both lists, and their persisted entries
     * are deleted so upload() will not reload them, and then every path receives onError.
     */
    private fun handleMissingFiles( validFiles: ArrayList<UploadItemInfo>) {
        if(validFiles.size<1){
            return
        }
        synchronized(uploadItems) {
            //本地文件已不存在，删除记录并通知失败
            val removeResult = uploadItems.removeAll(validFiles)
            uploadingItems.removeAll(validFiles)
            AppLogger.error(
                UploadManageFactory.getUploadTag(),
                "file not exist count:${validFiles.size},remove items:${removeResult}"
            )

            var notExistedException = Exception(context.getString(R.string.file_not_exist))

            validFiles.forEach {
                AppLogger.error(UploadManageFactory.getUploadTag(), "upload failed ,current local file not exists,${it.localPaths.get(0)}")
                persist.deleteByKey(it.fileMd5)
                it.localPaths.forEach {
                    val localPath = it
                    ListenerCenter.getInstance().fire(
                        uploadKey(it),
                        "onFail",
                        object : ListenerCenter.FireCallback<UploadListener> {
                            override fun deliver(callback: UploadListener?, userToken: Any?) {
                                callback?.onError(localPath, UploadException(notExistedException))
                            }
                        })
                }
            }
        }
    }
}
