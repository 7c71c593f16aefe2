/*
 * Tracks 3D generation orders by id, from status polling through download to installation in a
 * resource list, and sends status, progress and the result to registered listeners. The first
 * track call for an id schedules pollStatus, which polls again every 2 seconds while the order is
 * generating or waiting for payment. A successful order passes through downloadModel,
 * downloadPreview, applyResult on a background pool, buildResource and downloadResource before
 * completeDownload reports success. Every failure or timeout goes through finishOrder. Both maps
 * are guarded by locking trackedOrders, and the per-order finished flag stops late callbacks from
 * acting.
 */
package app.model3d

import android.text.TextUtils
import app.analytics.AttemptTrace as AnalyticsSession
import app.async.HideListener
import app.dialog3.SearchLauncher
import app.goods.GoodsManageLocator
import app.util2.AppLogger
import app.util2.CancelToken
import app.util2.ThreadPools
import com.elrirel.R
import com.elrirel.analytics.ProductAnalytics
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.mode.EmojiDataLayer
import com.elrirel.network.HttpManage.eTYNetworkStatus
import com.elrirel.utils.FileUtils
import kotlin.jvm.internal.Ref
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.model3dgen.Model3DGenOrder
import java.io.File
import java.io.IOException

object Model3DGenTracker {

    /**
     * Orders being tracked, by id. An entry lives from the first track call until removeOrder.
     */
    private val trackedOrders = HashMap<String, TrackedOrder>()
    /**
     * Last failure string resource per id. It stays after the order is removed so getFailureReason
     * can still answer, and it is cleared when the same id is tracked again.
     */
    private val failureReasons = HashMap<String, Int>()

    /**
     * Status updates may arrive many times. At most one of onTrackFailed or onTrackSuccess ends
     * tracking, and the order's listener list is cleared after it.
     */
    interface TrackerListener {
        fun onStatusUpdate(order: Model3DGenOrder)
        fun onTrackProgress(orderId: String, cur: Long, total: Long)
        fun onTrackFailed(orderId: String, order: Model3DGenOrder?, reasonRes: Int)
        fun onTrackSuccess(order: Model3DGenOrder, res: AECommonResource)
    }

    /**
     * Per-order state. Creating it fetches or starts the analytics attempt for the id and sets the
     * stage to generation.
     */
    private class TrackedOrder(val orderId: String) {
        val analytics: AnalyticsSession = ProductAnalytics.getOrCreateAttempt(orderId).also {
            it.setStage("generation")
        }
        val listeners = ArrayList<TrackerListener>()
        /**
         * Reference point for the one-hour tracking timeout and the ten-minute payment wait.
         */
        val startTime = System.currentTimeMillis()
        /**
         * Set by removeOrder. Every callback checks it first, so nothing acts after a success or
         * failure.
         */
        var finished = false
        /**
         * Because it is set when the download starts, finishOrder reports
         * download_or_install_failed instead of generation_failed.
         */
        var downloadFailed = false // 已进入下载校验阶段，避免成功状态被重复提交
        /**
         * Received and total bytes of the GLB download. They are replayed to listeners that join
         * late.
         */
        var progress: Pair<Long, Long>? = null
        /**
         * Latest polled order. It stays null until the first successful status response.
         */
        var order: Model3DGenOrder? = null
    }

    /**
     * An invalid id fails at once and creates no entry. A new id starts polling. An existing id
     * only gains the listener, and if a status is already known it is replayed on the main thread.
     */
    fun track(orderId: String, listener: TrackerListener?) {
        if (!Model3DUtils.isValidOrderId(orderId)) {
            listener?.onTrackFailed(orderId, null, R.string.model3dgen_track_failed)
            return
        }
        var tracked: TrackedOrder
        var created = false
        synchronized(trackedOrders) {
            // Creating the entry clears any stale failure reason left for the same id.
            tracked = trackedOrders[orderId] ?: run {
                val it = TrackedOrder(orderId)
                trackedOrders[orderId] = it
                failureReasons.remove(orderId)
                created = true
                it
            }
            // Duplicate listeners are ignored, so each listener gets each callback once.
            if (listener != null && !tracked.listeners.contains(listener)) {
                tracked.listeners.add(listener)
            }
        }
        if (created) {
            // Only the call that created the entry starts polling, so there is one poll loop per
            // order.
            ThreadPools.postOnMain { pollStatus(tracked) }
        } else {
            val order = tracked.order
            if (order != null && listener != null) {
                ThreadPools.postOnMain {
                    notifyListener(tracked, listener, order, orderId)
                }
            }
        }
    }

    fun removeListener(orderId: String, listener: TrackerListener) {
        synchronized(trackedOrders) {
            trackedOrders[orderId]?.listeners?.remove(listener)
        }
    }

    fun isTracked(orderId: String): Boolean {
        synchronized(trackedOrders) {
            return trackedOrders.containsKey(orderId)
        }
    }

    fun getProgress(orderId: String): Pair<Long, Long>? {
        synchronized(trackedOrders) {
            return trackedOrders[orderId]?.progress
        }
    }

    fun getFailureReason(orderId: String): Int? {
        synchronized(trackedOrders) {
            return failureReasons[orderId]
        }
    }

    private fun notifyListener(tracked: TrackedOrder, listener: TrackerListener, order: Model3DGenOrder, orderId: String) {
        // Between posting and running, the order may have finished or the listener may have been
        // removed, so both are checked again.
        if (tracked.finished || !copyListeners(tracked).contains(listener)) return
        // Prefers the freshest status over the one captured when the task was posted.
        listener.onStatusUpdate(tracked.order ?: order)
        tracked.progress?.let { listener.onTrackProgress(orderId, it.first, it.second) }
    }

    private fun pollStatus(tracked: TrackedOrder) {
        if (tracked.finished) return
        // 3600000 ms is one hour since the entry was created. Past that, the order ends as a
        // timeout with the last status seen, or with none.
        if (System.currentTimeMillis() - tracked.startTime > 3600000L) {
            AppLogger.error(TAG, "track timeout,order:${tracked.orderId}")
            finishOrder(tracked, tracked.order, timedOut = true)
            return
        }
        Model3DGenService.fetchOrderStatus(tracked.orderId) { value ->
            onOrderStatus(tracked, value)
        }
    }

    private fun onOrderStatus(tracked: TrackedOrder, value: MyHttpReturnValue<Model3DGenOrder>) {
        if (tracked.finished) return
        // A failed query does not end tracking. It retries after 2 seconds until the one-hour
        // limit in pollStatus.
        if (!value.isOk || value.value == null) {
            AppLogger.error(TAG, "query status failed,order:${tracked.orderId},${value.statusdesc}")
            ThreadPools.postDelayedOnMain(2000L) { pollStatus(tracked) }
            return
        }
        val order = value.value as Model3DGenOrder
        tracked.order = order
        // Iterates a copy, and one throwing listener is logged without blocking the rest.
        for (listener in copyListeners(tracked)) {
            try {
                listener.onStatusUpdate(order)
            } catch (e: Exception) {
                AppLogger.logException(TAG, e)
            }
        }
        when {
            // Polling stops here. From this point, only the download path can end the order.
            order.isSuccess -> downloadModel(tracked, order)
            order.isGenerating -> ThreadPools.postDelayedOnMain(2000L) { pollStatus(tracked) }
            // Waiting for payment: the order ends at once if it needs a payment retry, ends as a
            // timeout after 600000 ms (ten minutes), and otherwise keeps polling.
            order.isPendingPayment -> {
                if (order.needsPaymentRetry()) {
                    finishOrder(tracked, order)
                } else if (System.currentTimeMillis() - tracked.startTime > 600000L) {
                    finishOrder(tracked, order, timedOut = true)
                } else {
                    ThreadPools.postDelayedOnMain(2000L) { pollStatus(tracked) }
                }
            }
            else -> {
                // Any other status is terminal: the service's pending slot is released if it holds
                // this order, and tracking ends.
                if (Model3DGenService.getPendingOrderId() == tracked.orderId)
                    Model3DGenService.clearPending()
                finishOrder(tracked, order)
            }
        }
    }

    /**
     * Snapshot taken under the lock, so callbacks run without holding it and list changes during a
     * loop do not affect that loop.
     */
    private fun copyListeners(tracked: TrackedOrder): List<TrackerListener> {
        synchronized(trackedOrders) {
            return ArrayList(tracked.listeners)
        }
    }

    private fun downloadModel(tracked: TrackedOrder, order: Model3DGenOrder) {
        // The flag is set before anything else, so a second call cannot start another download.
        if (tracked.finished || tracked.downloadFailed) return
        tracked.downloadFailed = true
        tracked.analytics.endStage("success")
        tracked.analytics.setStage("download")
        val url = order.modelUrl
        // An untrusted URL fails the order with the invalid-url reason and nothing is downloaded.
        if (!Model3DUtils.isTrustedUrl(url)) {
            AppLogger.error(TAG, "success order without modelUrl,order:${tracked.orderId}")
            finishOrder(tracked, order, R.string.model3dgen_download_invalid_url)
            return
        }
        val cancelToken = CancelToken()
        // Shared by all three callbacks. The size limit cancels and fails only once, and a later
        // onError or onSuccess still reports too-large.
        val tooLarge = Ref.BooleanRef()
        EmojiDataLayer.getInstance().downloadWithListener(url, cancelToken, object : EmojiDataLayer.DownloadListener {
            override fun onProgress2(u: String?, total: Long, recieved: Long) {
                if (tracked.finished) return
                // 157286400 bytes is 150 MiB. Going over it in either the announced total or the
                // received count cancels the download.
                if (total > 157286400L || recieved > 157286400L) {
                    if (!tooLarge.element) {
                        tooLarge.element = true
                        cancelToken.cancel()
                        ThreadPools.postOnMain {
                            finishOrder(tracked, order, R.string.model3dgen_download_too_large)
                        }
                    }
                    return
                }
                // Stored before notifying, so track can replay the same numbers to late listeners.
                tracked.progress = recieved to total
                for (listener in copyListeners(tracked)) {
                    try {
                        listener.onTrackProgress(tracked.orderId, recieved, total)
                    } catch (e: Exception) {
                        AppLogger.logException(TAG, e)
                    }
                }
            }

            override fun onError(status: eTYNetworkStatus, ex: Exception?) {
                if (tracked.finished) return
                AppLogger.error(TAG, "download glb failed,order:${tracked.orderId},$status")
                if (ex != null) AppLogger.logException(TAG, ex)
                if (tooLarge.element) {
                    finishOrder(tracked, order, R.string.model3dgen_download_too_large)
                } else {
                    // Maps the network status to a reason: not found, offline, or a generic
                    // exhausted reason for anything else.
                    val reason = when (status) {
                        eTYNetworkStatus.NotFound -> R.string.model3dgen_download_not_found
                        eTYNetworkStatus.NetworkOff -> R.string.model3dgen_download_offline
                        else -> R.string.model3dgen_download_exhausted
                    }
                    finishOrder(tracked, order, reason)
                }
            }

            override fun onSuccess(u: String?, localfullpath: String?, downloadFileName: String?) {
                if (tracked.finished) return
                // The file is used only if the size limit never tripped and it passes the GLB
                // check. Otherwise it is deleted and the order fails.
                if (!tooLarge.element && Model3DUtils.isValidGlb(localfullpath)) {
                    downloadPreview(tracked, order, localfullpath!!)
                    return
                }
                if (localfullpath != null) FileUtils.deleteFile(localfullpath)
                finishOrder(tracked, order, if (tooLarge.element) R.string.model3dgen_download_too_large else R.string.model3dgen_download_invalid_file)
            }
        })
    }

    /**
     * The preview is optional. A missing or untrusted URL, an error, or an oversized image still
     * applies the result, just without a preview.
     */
    private fun downloadPreview(tracked: TrackedOrder, order: Model3DGenOrder, glbCachePath: String) {
        val url = order.previewUrl
        if (TextUtils.isEmpty(url)) {
            applyResult(tracked, order, glbCachePath, null)
            return
        }
        if (!Model3DUtils.isTrustedUrl(url)) {
            applyResult(tracked, order, glbCachePath, null)
            return
        }
        val cancelToken = CancelToken()
        val tooLarge = Ref.BooleanRef()
        // Guards applyOnce, because the too-large cancel and a later onError or onSuccess can both
        // try to apply.
        val applied = Ref.BooleanRef()
        EmojiDataLayer.getInstance().downloadWithListener(url, cancelToken, object : EmojiDataLayer.DownloadListener {
            override fun onProgress2(u: String?, total: Long, recieved: Long) {
                // 10485760 bytes is 10 MiB, the same limit used when checking and copying the
                // preview file.
                if (total > 10485760L || recieved > 10485760L) {
                    if (!tooLarge.element) {
                        tooLarge.element = true
                        cancelToken.cancel()
                        ThreadPools.postOnMain {
                            applyOnce(applied, tracked, order, glbCachePath, null)
                        }
                    }
                }
            }

            override fun onError(status: eTYNetworkStatus, ex: Exception?) {
                // 预览图失败不影响结果，按空预览继续
                AppLogger.error(TAG, "download preview failed(ignored),order:${tracked.orderId},$status")
                applyOnce(applied, tracked, order, glbCachePath, null)
            }

            override fun onSuccess(u: String?, localfullpath: String?, downloadFileName: String?) {
                // Keeps the file only if it exists, is at most 10 MiB and never hit the limit. Any
                // other file is deleted.
                val preview = if (localfullpath != null && !tooLarge.element && File(localfullpath).isFile()
                    && File(localfullpath).length() <= 10485760L
                ) {
                    localfullpath
                } else {
                    if (localfullpath != null) FileUtils.deleteFile(localfullpath)
                    null
                }
                applyOnce(applied, tracked, order, glbCachePath, preview)
            }
        })
    }

    private fun applyOnce(applied: Ref.BooleanRef, tracked: TrackedOrder, order: Model3DGenOrder, glbCachePath: String, previewCachePath: String?) {
        if (applied.element) return
        applied.element = true
        applyResult(tracked, order, glbCachePath, previewCachePath)
    }

    /**
     * Moves analytics to the apply stage and does the file work off the main thread. The finished
     * check skips applying after a timeout or failure.
     */
    private fun applyResult(tracked: TrackedOrder, order: Model3DGenOrder, glbCachePath: String, previewCachePath: String?) {
        if (tracked.finished) return
        tracked.analytics.endStage("success")
        tracked.analytics.setStage("apply")
        ThreadPools.submitNonNetwork {
            applyCachedResource(order, glbCachePath, previewCachePath, tracked)
        }
    }

    private fun applyCachedResource(order: Model3DGenOrder, glbCachePath: String, previewCachePath: String?, tracked: TrackedOrder) {
        try {
            val res = buildResource(order, glbCachePath, previewCachePath)
            // Success arrives through the HideListener, which calls completeDownload after the
            // list update. Any exception while building the resource is turned into an install
            // failure, handled on the main thread.
            postDownload(res, HideListener { completeDownload(tracked, order, res) })
        } catch (e: Exception) {
            AppLogger.logException(TAG, e)
            ThreadPools.postOnMain { failInstall(tracked, order) }
        }
    }

    /**
     * Unlike finishOrder, this stores no failure reason. It releases the service's pending slot
     * whenever that slot holds this order.
     */
    private fun completeDownload(tracked: TrackedOrder, order: Model3DGenOrder, res: AECommonResource) {
        if (tracked.finished) return
        if (Model3DGenService.getPendingOrderId() == tracked.orderId)
            Model3DGenService.clearPending()
        // The entry is removed before listeners run, so a listener that calls track again starts a
        // fresh entry.
        removeOrder(tracked)
        tracked.analytics.reportResult("success", "model3d_download")
        for (listener in copyListeners(tracked)) {
            try {
                listener.onTrackSuccess(order, res)
            } catch (e: Exception) {
                AppLogger.logException(TAG, e)
            }
        }
        tracked.listeners.clear()
    }

    private fun failInstall(tracked: TrackedOrder, order: Model3DGenOrder) {
        finishOrder(tracked, order, R.string.model3dgen_install_failed)
    }

    /**
     * Single exit for failures and timeouts. The finished check makes any second call do nothing.
     */
    private fun finishOrder(tracked: TrackedOrder, order: Model3DGenOrder?, reasonRes: Int = 0, timedOut: Boolean = false) {
        if (tracked.finished) return
        // 统一在此处提交失败事件：同一错误码无论多少监听者都只提交一次
        val reason = when {
            timedOut -> "timeout"
            order?.status == "cancelled" -> "cancel"
            else -> "failure"
        }
        val errorCode = when {
            timedOut -> "tracking_timeout"
            tracked.downloadFailed -> "download_or_install_failed"
            else -> "generation_failed"
        }
        tracked.analytics.reportError(reason, "model3d_error", mapOf("error_code" to errorCode))
        var res = reasonRes
        // With no explicit reason, a missing or still-generating order falls back to the generic
        // track-failed text. Other statuses keep 0, and no reason is stored.
        if (res == 0 && (order == null || order.isGenerating)) {
            res = R.string.model3dgen_track_failed
        }
        synchronized(trackedOrders) {
            if (res != 0) {
                failureReasons[tracked.orderId] = res
            }
        }
        removeOrder(tracked)
        // 仅在订单已结束(成功/失败/取消)时清除服务中的当前订单
        if (order != null && (order.isSuccess || order.isFailed || order.status == "cancelled")) {
            if (Model3DGenService.getPendingOrderId() == tracked.orderId)
                Model3DGenService.clearPending()
        }
        for (listener in copyListeners(tracked)) {
            try {
                listener.onTrackFailed(tracked.orderId, order, res)
            } catch (e: Exception) {
                AppLogger.logException(TAG, e)
            }
        }
        tracked.listeners.clear()
    }

    private fun removeOrder(tracked: TrackedOrder) {
        tracked.finished = true
        synchronized(trackedOrders) {
            // The identity check stops a stale entry from removing a newer entry for the same id.
            if (trackedOrders[tracked.orderId] === tracked) {
                trackedOrders.remove(tracked.orderId)
            }
        }
    }

    @Throws(IOException::class)
    private fun buildResource(order: Model3DGenOrder, cacheGlbPath: String, cachePreviewPath: String?): AECommonResource {
        // A null order id throws here, and applyCachedResource turns that into an install failure.
        val orderId = order.orderId!!
        val dir = Model3DUtils.orderDir(orderId)
        if (!FileUtils.isDirectoryPath(dir)) {
            FileUtils.ensureDirectoryPath(dir)
        }
        val glbTarget = Model3DUtils.glbPath(orderId)
        // An already valid GLB at the target is kept, so applying the same order again skips the
        // install.
        if (!Model3DUtils.isValidGlb(glbTarget)) {
            Model3DUtils.installGlb(cacheGlbPath, glbTarget)
        }
        var previewPath: String? = null
        if (cachePreviewPath != null && FileUtils.isReadableFile(cachePreviewPath)) {
            // Errors while copying the preview are only logged. The resource is still built,
            // without a preview.
            try {
                val previewTmp = FileUtils.joinFilePath(dir, "${orderId}_preview.webp")
                Model3DUtils.copyLimited(File(cachePreviewPath), File(previewTmp), 10485760L)
                previewPath = FileUtils.renameWithAeExt(previewTmp)
            } catch (e: Exception) {
                AppLogger.logException(TAG, e)
            }
        }
        val res = AECommonResource()
        res.resType = SearchLauncher.model3dType
        res.resId = Model3DUtils.cacheKey(orderId)
        res.title = buildTitle(order)
        res.dataUri = glbTarget
        res.dataFileSize = FileUtils.getAvailableSize(glbTarget).toInt()
        if (previewPath != null) {
            res.previewUri = previewPath
            res.previewFileSize = FileUtils.getAvailableSize(previewPath).toInt()
        }
        return res
    }

    /**
     * Returns the first 12 characters of the prompt, or a fixed default for a null or empty
     * prompt. Example: a 20-character prompt becomes its first 12 characters, and a 5-character
     * one is kept whole.
     */
    private fun buildTitle(order: Model3DGenOrder): String {
        val prompt = order.prompt ?: ""
        if (prompt.isEmpty()) {
            return "图片生成3D"
        }
        return if (prompt.length > 12) {
            prompt.substring(0, 12)
        } else {
            prompt
        }
    }

    /**
     * Always moves to the main thread before touching the goods list.
     */
    fun postDownload(res: AECommonResource, onDone: HideListener) {
        ThreadPools.postOnMain { downloadResource(res, onDone) }
    }

    private fun downloadResource(res: AECommonResource, onDone: HideListener) {
        val list = Model3DUtils.commonResListName()
        // Removes any entry with the same resId before adding, so applying an order again replaces
        // its entry rather than duplicating it. onDone runs only from the add callback.
        GoodsManageLocator.getGoodsManage().removeFromCommonResList(list, res.resId) {
            GoodsManageLocator.getGoodsManage().addCommonResToList(list, res) {
                onDone.onHide()
            }
        }
    }

    private const val TAG = "Model3DGenTracker"
}
