package app.ae.audioselect

import download.DownloadListener

/**
 * Shows download progress on one list item, hiding the bar on finish or error.
 */
class ProgressListener(private val item:CommonResourceItem2): DownloadListener {
    override fun onError(error: String?) {
        item.setProgressVisible(false)
    }

    override fun onBegin() {
        item.setProgressVisible(true)
    }

    override fun onFinish() {
        item.setProgressVisible(false)
    }

    override fun onProgress(curr: Long, total: Long) {
        // Percent from bytes, for example 512 of 2048 gives 25; an unknown total leaves the bar as is.
        if (total <= 0) return
        item.setProgress(((curr*100)/total).toInt())
    }

}
