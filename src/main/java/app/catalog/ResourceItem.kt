package app.catalog

import android.text.TextUtils
import com.elrirel.utils.ZipUtils
import app.callback.ActionCallback
import layout.ae.goods.base.EncryptUserBaseResource
import layout.ae.goods.base.UserBaseResource
import app.callback.ResourceCallback
import app.util2.ThreadPools

/**
 * status holds one Int code per state: 0 idle, 1 uploading, 2 queued, 3 downloading, 4 unzipping, 5
 * in review, 6 rejected, 7 finished, 8 cancelled, 9 paused, 10 waiting, 11 preparing, 12 failed, 13
 * being edited, 14 deleted. The review states (5, 6, 14) are those of a published item on the server.
 */
open class ResourceItem<T : UserBaseResource>(val item: T) : FileRatio {
    /** The resource this item follows (its item); list rows read it under this name. */
    val resource: T
        get() = item
    var listener: ResourceCallback<UserBaseResource>? =
        null
    var errorMessage: String? = null
    var status = 0
    /**
     * Every state change that notifies calls this on the main thread through
     * ThreadPools.postOnMain.
     */
    var statusListener: ActionCallback<ResourceItem<T>>? = null
    var createdTime = System.currentTimeMillis();
    val isQueued: Boolean
        get() = status == 2
    /**
     * A cancelled item still counts as busy. Paused, waiting and failed items do not.
     */
    val isBusy: Boolean
        get() = isQueued || isDownloading || isUnzipping || isCancelled

    val isPreparing: Boolean
        get() = status == 11
    val isFinished: Boolean
        get() = status == 7

    /** Runs on the main thread after each change of the item's data (onStateChanged). */
    private var dataChangeListener: (() -> Unit)? = null

    fun setDataChangeListener(listener: () -> Unit) {
        dataChangeListener = listener
    }

    open fun onStateChanged() {
        dataChangeListener?.let { ThreadPools.postOnMain { it() } }
    }
    /**
     * Each transition returns early if the item is already in that state, so the listener hears a
     * repeated call only once.
     */
    fun pause() {
        if (status == 9) {
            return
        }
        status = 9
        ThreadPools.postOnMain({ notifyPaused(this) })
    }

    fun cancel() {
        if (8 == status) {
            return
        }
        status = 8
        ThreadPools.postOnMain({ notifyCancelled(this) })
    }

    private fun notifyPaused(
        x: ResourceItem<T>
    ) {
        x.statusListener?.doAction(x)
    }

    private fun notifyCancelled(
        x: ResourceItem<T>
    ) {
        x.statusListener?.doAction(x)
    }
    private fun notifyFailed(
        x: ResourceItem<T>
    ) {
        x.statusListener?.doAction(x)
    }

    /**
     * Unlike the other transitions, this one sets the state without notifying the listener.
     */
    fun markWaiting() {
        if (status == 10) {
            return
        }
        status = 10
    }

    // fail with message.
    fun fail(err: String) {
        // A repeated fail is ignored entirely, so the first error message is kept.
        if (status == 12) {
            return
        }
        status = 12
        errorMessage = err
        ThreadPools.postOnMain({ notifyFailed(this) })
    }

    /**
     * Resets to idle without notifying the listener.
     */
    fun reset() {
        status = 0
    }

    fun startDownloading() {
        if (status == 3) {
            return
        }
        status = 3
        ThreadPools.postOnMain({ notifyDownloading(this) })
    }
    private fun notifyDownloading(
        x: ResourceItem<T>
    ) {
        x.statusListener?.doAction(x)
    }


    /** Marks the item as being uploaded and tells the status listener. */
    fun beginUpload() {
        updateStatus(1)
    }

    val isUploading: Boolean
        get() = status == 1

    /**
     * The review states are set when a list is built, before any view shows the item, so they do
     * not notify the status listener.
     */
    fun setDefaultState() {
        status = 0
    }

    fun setReviewState() {
        status = 5
    }

    val isInReview: Boolean
        get() = status == 5

    fun setRejectState() {
        status = 6
    }

    val isRejected: Boolean
        get() = status == 6

    fun setDeletedState() {
        status = 14
    }

    val isDeleted: Boolean
        get() = status == 14

    val isEditing: Boolean
        get() = status == 13

    val isFailed: Boolean
        get() = status == 12
    val isPaused: Boolean
        get() = status == 9
    val isCancelled: Boolean
        get() = status == 8
    val isWaiting: Boolean
        get() = status == 10
    /**
     * Same code as isFailed.
     */
    val isErrored: Boolean
        get() = status == 12
    val isIdle: Boolean
        get() = status == 0
    val isDownloading: Boolean
        get() = status == 3

    /** In the default state, the one the list loaders give listed goods (server status "1"). */
    val isOnSale: Boolean
        get() = status == 0

    /**
     * Exists only on this device. Lists wrap server items in upload tasks too, so only a kind of
     * item that is never loaded from the server says so (a template upload not yet started).
     */
    open val isLocalOnly: Boolean
        get() = false

    /** Held on this device: downloaded, imported or opened lately (the lists mark these finished). */
    val isOwned: Boolean
        get() = status == 7

    /** Tells the status listener again, so bound views redraw from the current state. */
    fun refreshStatus() {
        statusListener?.let { l -> ThreadPools.postOnMain { l.doAction(this) } }
    }



    fun startUnzipping() {
        if (status == 4) {
            return
        }
        status = 4
        ThreadPools.postOnMain({ notifyUnzipping(this) })
    }
    private fun notifyUnzipping(
        x: ResourceItem<T>
    ) {
        x.statusListener?.doAction(x)
    }
    val isUnzipping: Boolean
        get() = status == 4

    /**
     * The listener is captured when this is called. If none is set, the change is never reported,
     * even if a listener is added later.
     */
    fun updateStatus(status: Int) {
        if (this.status == status) {
            return
        }
        this.status = status
        statusListener?.let {
            ThreadPools.postOnMain({
                dispatchStatus(it, this)
            })
        }
    }

    private fun dispatchStatus(
        a: ActionCallback<ResourceItem<T>>,
        x: ResourceItem<T>
    ) {
        a.doAction(x)
    }

    fun isStatus(status: Int): Boolean {
        return this.status == status
    }

    fun queue() {
        if (status == 2) {
            return
        }
        status = 2
        ThreadPools.postOnMain({ notifyQueued(this) })
    }
    private fun notifyQueued(
        x: ResourceItem<T>
    ) {
        x.statusListener?.doAction(x)
    }

    fun finish() {
        if (status == 7) {
            return
        }
        status = 7
        ThreadPools.postOnMain({ notifyFinished(this) })
    }
    private fun notifyFinished(
        x: ResourceItem<T>
    ) {
        x.statusListener?.doAction(x)
    }

    /**
     * Returns the value of the first pair whose name matches, or null if there is none. This
     * shares the lock with putRemoteUrl.
     */
    override fun getLocalPath(relfilepath: String): String? {
        synchronized(this) {
            item.let {
                it.resUris.forEach {
                    if (it.first == relfilepath) {
                        return it.second
                    }

                }

            }
        }
        return null;
    }

    /**
     * The first URL stored for a name wins. A duplicate returns from inside the lock, so
     * onStateChanged runs only when a pair is added.
     */
    override fun putRemoteUrl(filename: String, remoteUrl: String) {
        synchronized(this) {
            item.let {
                it.resUris.forEach {
                    if (it.first == filename) {
                        return
                    }

                }
                it.resUris.add(Pair(filename, remoteUrl))
            }
        }
        onStateChanged()
    }

    fun unzipFiles(files: List<String>, destpath: String): Boolean {
        var decodePwd: String? = ""
        // An encrypted item with an empty password throws instead of attempting the unzip.
        if (item is EncryptUserBaseResource) {
            decodePwd = (item as EncryptUserBaseResource).decodePwd
            if (TextUtils.isEmpty(decodePwd)) {
                throw java.lang.IllegalStateException("failed to get decode password")
            }
        }
        var ret = ZipUtils.unzipFiles(files, destpath, true, decodePwd)


        // Success means ZipUtils returned a non-null result.
        return ret != null
    }

    // Password of an encrypted resource, empty for plain ones.
    fun getDecodePwd2(): String {
        if (item is EncryptUserBaseResource) {
            var decodePwd = (item as EncryptUserBaseResource).decodePwd
            if (TextUtils.isEmpty(decodePwd)) {
                throw java.lang.IllegalStateException("failed to get decode password")
            }
            return decodePwd
        }
        return ""
    }
}
