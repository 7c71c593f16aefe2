/*
 * Tracks the decoded-frame cache for one media file: its path, a millisecond range, a finished
 * flag, an MD5 and the list of frame timestamps that were decoded. findFileName maps a requested
 * time onto one of those timestamps, needPredecode checks the cache directory named by the MD5 for
 * a readable file per timestamp, and setCacheTimestamps replaces the list. The two list-touching
 * methods lock on the instance.
 */
package layout.album

import com.elrirel.utils.FileUtils
import java.io.Serializable

class CacheItem : Serializable {
    var filePath: String = ""
    var from_ms: Long = 0
    var end_ms: Long = 0
    var finish = false
    var parsedFrameTimestampByMS: MutableList<Long> = ArrayList()

    var fileMd5: String = ""
    /**
     * Walks the list in order and returns the last timestamp not more than 5 ms past stamp, e.g.
     * with [0,40,80]: 41 gives 40, 78 gives 80, -10 gives 0 and 200 gives 80; null only when the
     * list is empty.
     */
    fun findFileName(stamp: Long): Long? {
        synchronized(this) {
            if (parsedFrameTimestampByMS.size < 1) return null
            var cur: Long? = null
            for (time in parsedFrameTimestampByMS) {
                if (time == stamp) return time
                if (stamp + 5 < time) {
                    return if (cur == null) {
                        parsedFrameTimestampByMS.first()
                    } else cur
                }
                cur = time
            }
            return cur
        }
    }

    /**
     * True when decoding is unfinished, nothing was recorded, or any frame file named by its
     * timestamp is not readable.
     */
    fun needPredecode(rootdir: String): Boolean {
        if (!finish) return true
        if (parsedFrameTimestampByMS.size < 1) return true
        val path = FileUtils.getOrCreateSubDir(rootdir, fileMd5)
        for (time in parsedFrameTimestampByMS) {
            if (!FileUtils.isReadableFile(FileUtils.joinFilePath(path, time.toString()))) return true
        }
        return false
    }

    /**
     * Returns false only for null input on an already empty list; otherwise the list was changed.
     */
    fun setCacheTimestamps(timestamps: LongArray?): Boolean {
        synchronized(this) {
            if (timestamps != null) {
                parsedFrameTimestampByMS.clear()
                for (time in timestamps) parsedFrameTimestampByMS.add(time)
                return true
            } else if (parsedFrameTimestampByMS.size>=1){
                parsedFrameTimestampByMS.clear()
                return true
            }
        }
        return false
    }

}
