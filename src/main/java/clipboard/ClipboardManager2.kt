/*
 * Keeps an in-memory history of copied items, capped at 50 entries, and persists it to a file in
 * the data directory. loadHistoryAsync reads and deserializes that file on a background pool, then
 * hands the items to the main thread to be placed ahead of any current entries. addItem appends
 * the newest entry at the end, drops the oldest from the front, posts every registered dispatcher
 * action to the UI thread and schedules a save. Saves run on one single-thread executor from a
 * cloned snapshot, and each new save cancels the pending one. findLatest and isLastOfType both
 * read from the newest end.
 */
package clipboard

import app.async.Predicate
import app.util2.ActionDispatcher
import app.util2.AppLogger
import app.util2.ObjectSerializer
import app.util2.ThreadPools
import com.elrirel.utils.FileUtils
import layout.ae.ui.common.Copyabletem
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * 剪贴板管理器
 */
object ClipboardManager2 {
    /**
     * addItem removes entries from index 0 until the size is back to this value, so a 51st add
     * drops the oldest one.
     */
    private const val MAX_SIZE = 50
    private val items = ArrayList<Copyabletem<*>>()
    private val dispatcher = ActionDispatcher<Runnable>()
    private val filePath = FileUtils.joinFilePath(FileUtils.getDatasDir(), "clipboard")
    private val saveExecutor = Executors.newSingleThreadExecutor()
    private var saveTask: Future<*>? = null

    /**
     * 恢复数据
     */
    private fun restore() {
        try {
            val path = filePath
            if (FileUtils.isReadableFile(path)) {
                AppLogger.info(ClipboardLogTag.getTag(), "read clipboard from :$path")
                val bytes = FileUtils.readFileBytes(path)
                if (bytes != null) {
                    try {
                        // Content that fails to deserialize or is not a list is logged and the
                        // file is deleted, so the next load starts empty instead of failing again.
                        val cbItems = ObjectSerializer.deserialize(bytes) as ArrayList<*>?
                        if (cbItems != null) {
                            // Items are inserted on the main thread, before any items already
                            // added, so restored history stays older than entries copied while
                            // loading.
                            ThreadPools.postOnMain{restoreItems(cbItems)}
                        }

                    } catch (e: Exception) {
                        AppLogger.error(ClipboardLogTag.getTag(), e)
                        FileUtils.deleteFile(filePath)
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.error(ClipboardLogTag.getTag(), e)
        }
    }

    private fun restoreItems(cbItems:ArrayList<*>){
        var index = 0
        for (item in cbItems) {
            // Null entries are skipped without advancing index, so the kept items stay contiguous
            // at the front, in file order.
            val copyable = item as Copyabletem<*>?
            if (copyable != null) {
                items.add(index++, copyable)
            }
        }
    }

    /**
     * 从磁盘加载剪贴板数据
     */
    fun loadHistoryAsync() {
        ThreadPools.submitNonNetwork {
            restore()
        }
    }

    /**
     * 从新到旧查找第一个数据类型匹配且满足条件的元素
     */
    fun <T> findLatest(dataType:String,clssPredict: Predicate<Boolean, Copyabletem<T>>?): Copyabletem<T>?{
        var item: Copyabletem<T>? = null
        // Walks from the last index down because new items are appended at the end; a null
        // predicate accepts the first type match, and no match returns null.
        for (i in items.indices.reversed()) {
            val current = items[i]
            if (current.dataType != dataType ) continue
            if (clssPredict == null || clssPredict.Func1(current as Copyabletem<T>)) {
                item = current as Copyabletem<T>
                break
            }
        }
        return item
    }

    /**
     * 返回当前是否为cls类型
     */
    fun <T> isLastOfType(cls: Class<T>): Boolean {
        if (items.size < 1) return false
        val item = items[items.size - 1]
        // Compares the exact runtime class, so a subclass of cls gives false; an empty history
        // also gives false.
        return item.javaClass == cls
    }

    /**
     * 添加数据
     * @param item 要添加的数据
     */
    fun <T> addItem(item: Copyabletem<T>) {
        items.add(item)
        while (items.size > MAX_SIZE) items.removeAt(0)
        // Listeners are notified after the list has been trimmed, each posted separately to the UI
        // thread.
        dispatcher.forEachAction { postRunnable(it) }
        scheduleSave()
    }

    private fun postRunnable(r: Runnable) {
        ThreadPools.runOnUiThread{runTask(r)}
    }

    private fun runTask(r: Runnable) {
        r.run()
    }

    private fun scheduleSave() {
        try {
            // The shallow copy gives the writer its own list, so later adds do not alter what is
            // being serialized.
            val unboundList = items.clone()
            // Cancelling, with interrupt, a queued or running save is acceptable because each
            // snapshot holds the whole history, so only the latest needs writing.
            saveTask?.cancel(true)
            saveTask = saveExecutor.submit { saveToFile(unboundList) }
        } catch (e: Exception) {
            AppLogger.error(ClipboardLogTag.getTag(), e)
        }
    }

    private fun saveToFile(bindList: Any) {
        // This renames the executor's single worker thread, and the name stays for later tasks.
        Thread.currentThread().name = "save clipboard"
        val bytes = ObjectSerializer.serialize(bindList)
        FileUtils.writeBytesToFile(filePath, bytes)
    }
}
