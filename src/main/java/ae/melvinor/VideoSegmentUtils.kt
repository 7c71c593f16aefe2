/*
 * Decides whether a video clip trims enough from its file to be worth segmenting. It uses cached
 * media info when none is passed, and it treats webm files and any failure as not segmentable.
 */
package ae.melvinor

import analytics.MediaFrameCache
import analytics.MediaFrameCache.FrameInfo
import app.util2.AppLogger
import com.elrirel.utils.FileUtils

internal object VideoSegmentUtils {

    fun isSegmentable(
        uri: String,
        vstart: Long,
        vend: Long?,
        mediainfo: FrameInfo? = null
    ): Boolean {
        try {
            val m =
                mediainfo ?: MediaFrameCache.instance.getImageInfo(uri)
            val ext = FileUtils.getFileExt(uri)
            if (ext == "webm") {
                return false
            }
            // A null vend means the clip runs to the end of the file; for example, vstart 3000 on
            // a 10 000 ms file leaves 7000 ms, trimming 3000 ms.
            var endts = m.duration
            if (vend != null)
                endts = vend

            val duration = endts - vstart
            val filesize = FileUtils.getAvailableSize(uri)
            // true when more than 2000 ms is trimmed away and the file is larger than 3 MB
            return (m.duration - duration) > 2000 && filesize > 1024 * 1024 * 3
        } catch (e: Exception) {
            AppLogger.log("BaseRes", "uri:" + uri)
            AppLogger.logException("BaseRes", e)
            return false
        }
    }
}
