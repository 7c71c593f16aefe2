/*
 * Pre-converts short ranges of video files into a cached fast format in the background and keeps a
 * persistent record of which ranges are cached for each file. preload filters requests and queues
 * preloadRange on a single worker thread. That reuses or creates a CacheItem, stored in a
 * KeyValueDB under "preload" plus the file's md5, starts a native conversion and tracks it as a
 * PreloadEntry in pendingTasks. A one-shot timer keeps rescheduling itself while work remains,
 * polling both these conversions and the shared CutTaskManager and saving items that finished or
 * whose timestamps were set. Lookups try the in-memory CacheManager first, then the store.
 */
package app.album

import analytics.KeyValueDB
import androidx.annotation.WorkerThread
import app.cache2.CacheManager
import app.util2.AppLogger
import app.util2.ImageTypeUtils
import app.util2.ListUtils
import app.util2.Md5Utils
import com.elrirel.natives.NativeMethods
import com.elrirel.utils.FileUtils
import layout.album.CacheItem
import android.text.TextUtils
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors

object PreloadCache {

    /**
     * Opened lazily; every method that uses it calls openStore first.
     */
    private var cacheStore : KeyValueDB? = null

    /**
     * Volatile, so a change made by setEnabled is seen by threads calling preload.
     */
    private @Volatile var enabled = true

    fun initStore() {
        openStore()
    }

    fun setEnabled(b : Boolean) {
        enabled = b
    }

    /**
     * progress holds the value returned by the native begin call, which is later passed back to
     * query progress and timestamps; 0 means the conversion did not start. status starts at 1 and
     * rises by one for each later request this entry already covers.
     */
    class PreloadEntry(val path : String?, val from : Long, val to : Long,val cacheItem : CacheItem) {
        @Volatile private var progress : Long = 0
        private var status  = 1

        /**
         * True when the paths are equal (two nulls count as equal) and this entry's range contains
         * the requested one. Example: an entry for 0–10000 matches 2000–5000 but not 2000–12000.
         */
        fun matches(path : String?, from : Long, to : Long) : Boolean {
            return TextUtils.equals(path,this.path) && this.from <= from && this.to >= to
        }

        fun getProgress() : Long = progress

        fun setProgress(value : Long) {
            progress = value
        }

        fun getStatus() : Int = status

        fun setStatus(value : Int) {
            status = value
        }
    }

    fun runScheduledCheck() {
        scheduleTimer()
    }

    private val executor = Executors.newSingleThreadExecutor()
    private val lock = Any()

    private val pendingTasks = ArrayList<PreloadEntry>()

    private val cutManager = CutTaskManager()

    private fun isNull(item : CacheItem?) : Boolean = item == null


    /**
     * These checks run on the caller. Nothing is queued while preload is disabled, and ranges of
     * 120 s or more (e.g. 0 to 120000) are dropped silently, as are image extensions, unreadable
     * files and non-video files.
     */
    @WorkerThread
    fun preload(path : String,from : Long, to : Long) {
        if(!enabled) {
            AppLogger.error(PreloadUtils.getTag(),"preload is disabled")
            return
        }
        if(to - from >= 120 * 1000) {
            return
        }
        if(ImageTypeUtils.isImageExtension(FileUtils.getFileExt(path))) {
            return
        }
        if(!FileUtils.isReadableFile(path)) {
            AppLogger.error(PreloadUtils.getTag(),"file not exists,for preload,${path}")
            return
        }
        if(!ImageTypeUtils.isVideoFile(path)) {
            AppLogger.error(PreloadUtils.getTag(),"file not video,for preload,${path}")
            return
        }

        executor.submit {
            preloadRange(path,from,to)
        }
    }

    /**
     * Runs on the worker. The pending check, item lookup and registration share one pendingTasks
     * section, so a request for a range that is already covered only raises that entry's status.
     * Every exit after the cache dir check reschedules the timer, so polling keeps going.
     */
    fun preloadRange(path: String, from: Long, to: Long) {
        val cachePath = com.elrirel.mode.CacheManager.getCacheDir()
        if(cachePath == null || cachePath.length < 1) {
            AppLogger.error(PreloadUtils.getTag(),"cache root dir is null")
            return
        }
        val md5 = Md5Utils.fileMd5ForPath(path,true)

        var entry : PreloadEntry? = null

        synchronized(pendingTasks) {
            val pend = findPending(path,from,to)
            if(pend != null) {
                pend.setStatus(pend.getStatus() + 1)
                scheduleTimer()
                return
            }

            val item = getOrCreateItem(path,md5,from,to)
            if(item == null) {
                AppLogger.error(PreloadUtils.getTag(),"failed to create cache item,path:${path}")
                scheduleTimer()
                return
            }

            if(!item.needPredecode(cachePath)) {
                AppLogger.error(PreloadUtils.getTag(), "already cache it, no need to predecode")
                scheduleTimer()
                return
            }

            entry = PreloadEntry(path, from, to, item)

            pendingTasks.add(entry!!)
        }

        // The native call runs outside the lock. The entry is already listed, so updateProgress
        // may see it with progress 0 in the meantime and skip it. The output goes to the md5 sub
        // directory of the cache dir.
        entry!!.setProgress(NativeMethods.beginConvertVideoToFastFormat(
            path,
            FileUtils.getOrCreateSubDir(cachePath!!, md5),
            from,
            to,
            1080,
            1080
        ))
        // A zero result means no conversion started, so the entry is dropped and a later request
        // for this range can try again.
        if(entry!!.getProgress() == 0L) {
            synchronized(pendingTasks) {
                pendingTasks.remove(entry!!)
            }
        }
        scheduleTimer()
    }

    /**
     * Iterates pendingTasks without locking, so it relies on the caller holding the pendingTasks
     * monitor, as preloadRange does.
     */
    fun findPending(path : String,from : Long,to : Long) : PreloadEntry? {
        for(v in pendingTasks) {
            if(v.matches(path,from,to)) {
                return v
            }
        }
        return null
    }

    /**
     * Returns the first stored item whose range contains from..end, with both ends inclusive.
     * Otherwise it appends a new item to a copy of the list and writes the copy to both the memory
     * cache and the store. Any exception is logged and gives null.
     */
    fun getOrCreateItem(filepath: String, filemd5: String, from: Long, end: Long): CacheItem? {
        openStore()
        synchronized(lock) {
            try {
                val key = "preload${filemd5}"
                var item = CacheManager.getInstance().get(key) as MutableList<CacheItem>?
                if(item == null) {
                    item = cacheStore!!.getObject(key) as MutableList<CacheItem>?
                    if (item != null) {
                        CacheManager.getInstance().put(key, item)
                    }
                }
                if (item != null && item.size > 0) {
                    for (v in item) {
                        if (v.from_ms <= from && v.end_ms >= end) {
                            return v
                        }
                   }
                }

                val new = CacheItem()
                new.fileMd5 = filemd5
                new.filePath = filepath
                new.from_ms = from
                new.end_ms = end
                // The new list holds the stored items plus the new item, replacing the stored list
                // for this key.
                val ll = ArrayList<CacheItem>()
                item?.let { ll.addAll(it) }
                ll.add(new)
                CacheManager.getInstance().put(key,ll)
                cacheStore!!.putObject(key,ll)
                return new
            } catch (e: Exception) {
                AppLogger.logException(PreloadUtils.getTag(),e)
                return null
            }
        }
    }

    /**
     * Tries the memory cache first, then the store; a result from the store is not put into the
     * memory cache here.
     */
    fun loadItems(cachekey : String) : MutableList<CacheItem>? {
        var item = CacheManager.getInstance().get(cachekey) as MutableList<CacheItem>?
        if(item != null) {
            return item
        }
        else {
            openStore()
            item = cacheStore!!.getObject(cachekey) as MutableList<CacheItem>?
            return item
        }
    }

    /**
     * cutManager never changes, so every caller gets the same manager and shares its queue.
     */
    @Synchronized
    fun getCutManager() : CutTaskManager {
        return cutManager
    }

    /**
     * Frame files live in the file's md5 sub directory of the cache dir, named by timestamp with a
     * _jpg suffix; e.g. 1500 gives 1500_jpg.
     */
    fun buildFramePath(item: CacheItem,ts : Long) : String {
        return FileUtils.joinFilePath(FileUtils.getOrCreateSubDir(com.elrirel.mode.CacheManager.getCacheDir(),item.fileMd5),"${ts}_jpg")!!
    }

    /**
     * Finds the item covering time_ms, asks it for the stored timestamp name and builds that frame
     * path. Returns null when there is no item or no name.
     */
    fun getFramePath(filemd5 : String,time_ms : Long): String? {
        synchronized(lock) {
            val item = findItem(filemd5,time_ms)
            if(item != null) {
                val name = item.findFileName(time_ms)
                if(name != null) {
                    return buildFramePath(item,name)
                }
            }

            return null
        }
    }

    /**
     * Unlike getOrCreateItem, this treats the end as exclusive: an item for 0–5000 covers 4999 but
     * not 5000. isNull is passed to ListUtils.removeIf before the search.
     */
    fun findItem(filemd5: String, time_ms: Long): CacheItem? {
        try {
            openStore()
            val key = "preload${filemd5}"
            var item = CacheManager.getInstance().get(key) as MutableList<CacheItem>?
            if(item == null) {
                item = cacheStore!!.getObject(key) as MutableList<CacheItem>?
                if (item != null) {
                    CacheManager.getInstance().put(key, item)
                }
            }
            if (item != null && item.size >= 1) {
                ListUtils.removeIf(item) {
                    isNull(it)
                }
                for (v in item) {
                    if (v.from_ms <= time_ms && v.end_ms > time_ms) {
                        return v
                    }
                }
            }

            return null
        } catch (e: Exception) {
            AppLogger.logException(PreloadUtils.getTag(), e)
            return null
        }
    }

    /**
     * Called by the timer. Averages native progress over all pending entries and counts entries
     * that have not started as 0; entries at 100, 50 and one with progress 0 give 150 / 3 = 50.
     * Entries at 100 leave the list with finish set. Those entries, and any for which
     * setCacheTimestamps returns true, are each saved once. An empty list reports 100.
     */
    fun updateProgress() : Int {
        synchronized(pendingTasks) {
            if (pendingTasks.size < 1) {
                return 100
            }

            // size is taken before removals, so entries finishing in this round still count in its
            // average.
            val size = pendingTasks.size

            var progress = 0
            val pp = ArrayList<PreloadEntry>()
            val ss = ArrayList<PreloadEntry>()
            for (v in this.pendingTasks) {
                if (v.getProgress() == 0L) {
                    continue
                }
                val p = NativeMethods.getProgressOfConvertVideoToFastFormat(v.getProgress()).toInt()
                if (p == 100) {
                    pp.add(v)
                }
                if (v.cacheItem.setCacheTimestamps(
                        NativeMethods.getConvertVideoTimestamps(v.getProgress())
                    )
                ) {
                    ss.add(v)
                }
                progress += p
            }
            for (v in pp) {
                pendingTasks.remove(v)
                v.cacheItem.finish = true
                if (!ss.contains(v)) {
                    ss.add(v)
                    //need to save it
                }
            }
            if (ss.size > 0) {
                for (v in ss) {
                    saveItem(v.cacheItem)
                }
            }

            return progress / size
        }
    }

    /**
     * Checks without the lock first, then again under it, so callers that arrive together at first
     * use open the store only once.
     */
    fun openStore() {

        if(cacheStore != null) {
            return
        }
        synchronized(lock) {
            if (cacheStore == null) {
                cacheStore = KeyValueDB.openRepaired(
                    FileUtils.getOrCreateSubDir(FileUtils.getWorkspaceRootDir(), "preload")
                )
            }
        }
    }

    /**
     * Adds the item only if the list holds neither it nor an item with the same range. The list is
     * then written back to both caches even when nothing was added, so re-saving an item already
     * in the list stores its current fields.
     */
    fun saveItem(item: CacheItem) {
        openStore()
        synchronized(lock) {
            try {
                val key = "preload${item.fileMd5}"
                var items = loadItems(key)
                if(items == null) {
                    items = ArrayList<CacheItem>()
                }
                var cmp = items.firstOrNull { v ->
                    v == item || (item.from_ms == v.from_ms && item.end_ms == v.end_ms)
                }
                if (cmp == null) {
                    items.add(item)
                }
                CacheManager.getInstance().put(key, items)
                cacheStore!!.putObject(key, items)
            } catch (e: Exception) {
                AppLogger.logException(PreloadUtils.getTag(),e)
            }
        }
    }


    /**
     * Always polls both the cut manager and the conversions. The next run is scheduled only while
     * either one reports below 100, so the chain stops once all work is done, until scheduleTimer
     * is called again.
     */
    class PreloadTimerTask : TimerTask() {
        override fun run() {
            val d = PreloadCache.getCutManager().getOverallProgress()
            if(PreloadCache.updateProgress() < 100 || d < 100) {
                PreloadCache.runScheduledCheck()
            }
        }
    }

    //need check task every 1 second
    private val timer = Timer()

    /**
     * Runs on first use of the object, after the fields declared above it, including timer, are
     * set. The store opens on the worker and the first check is scheduled.
     */
    init {
        executor.submit {
            initStore()
        }
        scheduleTimer()
    }

    /**
     * Each call adds a separate one-shot run one second later, so repeated calls start several
     * independent chains on the timer's thread.
     */
    fun scheduleTimer() {
        timer.schedule(PreloadTimerTask(), 1000)
    }
}
