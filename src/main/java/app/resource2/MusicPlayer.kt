/*
 * Plays one music resource at a time for list items, with all state held in this singleton:
 * currentItem, the active presenter and playStartTime. downloadAndPlay stamps a new start time and
 * downloads the item's data file. Once the file lands, startPlayback replaces any earlier
 * presenter and switches the icons. Each new start makes every earlier start stale, so a download
 * that finishes after another item was chosen does not play. stopPlayback and the completion
 * callback clear currentItem and return the icon to play.
 */
package app.resource2

import app.async.HideListener
import app.config.MakerHub
import app.util2.AppLogger
import app.util2.CancelToken
import app.util2.ThreadPools
import com.elrirel.R
import com.elrirel.mode.EmojiDataLayer
import com.elrirel.network.HttpManage
import layout.ae.goods.data.AECommonResource
import layout.ae.ui.cutmp3.MusicCutItem
import layout.ae.ui.cutmp3.MusicPresenter

/**
 * 音乐播放控制器。
 */
object MusicPlayer {

    /** 当前正在播放或准备播放的 item。 */
    var currentItem: ResourceListItem2? = null

    /** 当前播放器 presenter 实例。 */
    private var presenter: MusicPresenter? = null

    /** 播放起始时间戳，用于判断异步回调是否已过期。 */
    var playStartTime: Long = 0

    /** 判断当前开始时间是否已过期（用于异步回调校验）。 */
    fun isStaleStart(startTime: Long): Boolean = startTime != playStartTime

    /** 重置播放状态：清除 currentItem，恢复 UI 为播放图标。 */
    fun resetPlayState(item: ResourceListItem2) {
        // Only the icon and currentItem are reset here; the presenter is left as it is.
        item.binding?.let {
            it.svgView.isSelected = false
            it.svgView.setImageResource(R.drawable.jc_click_play_selector)
        }
        currentItem = null
    }

    /** 判断给定的 item 是否与当前播放的 item 匹配（相等或 resId 相等）。 */
    fun matchesCurrent(item: ResourceListItem2): Boolean {
        // On a resId match with a different object, currentItem is switched to the given item so
        // later icon changes reach it. An equal item returns true without reassignment because ||
        // stops early.
        val current = currentItem ?: return false
        return (item == current) || (item.resId == current.resId).also {
            if (it) currentItem = item
        }
    }

    /** 下载音乐文件并播放。 */
    fun downloadAndPlay(item: ResourceListItem2) {
        // Saved so the listener can put it back on success or error.
        val previousStatus = item.item.status
        // 下载期间临时切换状态，下载结束后恢复
        item.item.status = 13

        // Example: starting A stamps t1, then starting B stamps t2. A's token now reports
        // cancelled, and A's onDownloaded skips playback since t1 != t2.
        val startTime = System.nanoTime()
        playStartTime = startTime
        val token = CancelToken { isStaleStart(startTime) }

        EmojiDataLayer.getInstance().downloadWithListener(
            (item.item.resource as AECommonResource).dataUri,
            token,
            PlayDownloadListener(item, previousStatus, startTime)
        )
    }

    /**
     * 音乐下载listener
     * @property item 待下载的资源项
     * @property previousStatus 下载前 item 的状态，用于下载结束后恢复
     * @property startTime 下载开始的纳秒时间戳，用于判断播放是否已被取消
     */
    private class PlayDownloadListener(
        private val item: ResourceListItem2,
        private val previousStatus: Int,
        private val startTime: Long
    ) : EmojiDataLayer.DownloadListener {
        /**
         * Progress touches views, so it is posted to the UI thread, and nothing is drawn when the
         * item has no binding.
         */
        override fun onProgress2(url: String, downloadedBytes: Long, totalBytes: Long) {
            ThreadPools.runOnUiThread {
                item.binding?.let {
                    item.setLoadingVisible(true)
                    // Integer percentage, e.g. 512 of 2048 bytes gives 25. An unknown total (a
                    // reply without a content length) leaves the progress as it is.
                    if (totalBytes > 0) {
                        it.progressBar.progress = (downloadedBytes * 100 / totalBytes).toInt()
                    }
                }
            }
        }

        override fun onError(status: HttpManage.eTYNetworkStatus, e: Exception) {
            AppLogger.error(
                "AudioUI",
                "failed to download url:${(item.item.resource as AECommonResource).dataUri},ex:$e"
            )
            // Status is restored on the callback thread before the UI work is posted.
            item.item.status = previousStatus
            ThreadPools.runOnUiThread { clearLoading(item) }
        }

        override fun onSuccess(url: String, localPath: String, relativePath: String) {
            item.item.status = previousStatus
            ThreadPools.runOnUiThread { onDownloaded(item, startTime, localPath) }
        }

        private fun clearLoading(item: ResourceListItem2) {
            item.setLoadingVisible(false)
        }

        /**
         * Loading is hidden even for a stale start, but playback happens only if no newer start
         * has replaced it.
         */
        private fun onDownloaded(item: ResourceListItem2, startTime: Long, localPath: String) {
            item.setLoadingVisible(false)
            if (!isStaleStart(startTime)) {
                startPlayback(localPath, item)
            }
        }
    }

    /** 内部方法：使用指定路径开始音频播放。 */
    private fun startPlayback(localPath: String, item: ResourceListItem2) {
        // The same item object already current is not restarted.
        if (currentItem == item) return
        // A different item with the same resId keeps its icon. Otherwise the old item's icon goes
        // back to play.
        currentItem?.let {
            if (it.resId != item.resId) {
                it.binding?.let {
                    it.svgView.isSelected = false
                    it.svgView.setImageResource(R.drawable.jc_click_play_selector)
                }
            }
        }
        // Only one presenter is kept, and the old one is paused and destroyed before a new one is
        // made.
        presenter?.let {
            it.pause()
            it.onDestroy()
        }
        val musicItem = (item.item.resource as AECommonResource).getOtherObject(
            "musicitem",
            MusicCutItem::class.java
        ) as MusicCutItem?
        val (start, end) = musicItem?.let { Pair(it.start, it.end) } ?: Pair(0, 0)
        AppLogger.error("audio", "play music from:$start,end:$end")
        presenter = MusicPresenter(MakerHub.getActiveActivity(), MusicPresenter.DefaultUIHandlerImpl(start, end))
        presenter?.apply {
            setmSelMp3Path(localPath)
            play()
        }
        currentItem = item
        item.binding?.let {
            it.svgView.isSelected = true
            it.svgView.setImageResource(R.drawable.jc_click_pause_selector)
        }
        // On completion the item gets the play icon back and currentItem is cleared, while the
        // presenter is kept.
        presenter?.onCompleteCallback = HideListener { resetPlayState(item) }
    }

    /** 停止指定 item 的播放。当前正在播放另一资源（既不相等、resId 也不同）时仅记录日志并忽略。 */
    fun stopPlayback(item: ResourceListItem2) {
        val current = currentItem
        // Stops only the current item or one sharing its resId. With nothing playing, it still
        // clears the presenter and resets the given item's icon.
        if (current != null && item != current && item.resId != current.resId) {
            val currentTitle = (current.item.resource as AECommonResource).title
            val stopTitle = (item.item.resource as AECommonResource).title
            AppLogger.error("test", "current play item:$currentTitle,stopitem:$stopTitle")
            return
        }
        presenter?.let {
            it.pause()
            it.onDestroy()
        }
        presenter = null
        currentItem = null
        item.binding?.let {
            it.svgView.isSelected = false
            it.svgView.setImageResource(R.drawable.jc_click_play_selector)
        }
    }
}
