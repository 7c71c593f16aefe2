/*
 * A media source backed by one local video or audio file. loadMediaInfo fetches metadata such as
 * duration, frame rate and size lazily from MediaFrameCache, and the getters, frame count, audio
 * clip and frame extraction all share it. State is rebuilt from and written to an
 * AEVideoResourceState, and cloneSource and serialize fill it from the same fields. For the upload
 * flow in BaseResource, it offers its uri as the single upload file and moves that uri into the
 * resource directory in prepareUris, adding no conversion items.
 */
package ae.melvinor

import android.graphics.Bitmap
import analytics.BitmapPool
import analytics.MediaFrameCache
import analytics.MediaFrameCache.FrameInfo
import app.album.PreloadCache
import app.album.PreloadUtils
import app.audio.AudioClip
import app.audio.effect.AudioSegment
import app.util2.AppLogger
import app.util2.ListUtils
import app.util2.ObjectSerializer
import com.elrirel.utils.FileUtils
import imaging.Dimensions
import layout.ae.resourcemanage.mode.AEVideoResourceState
import java.io.File

internal class VideoResource(
    override var name: String,
    var uri: String,
    val hasAudio: Boolean,
    private val fileExt: String,
    private val pureAudio: Boolean
) : BaseResource() {
    /**
     * Cached metadata; it stays null while the uri is invalid or the lookup fails, and the getters
     * then fall back to 0.
     */
    private var frameInfo: FrameInfo? = null
    /**
     * Limits the load-failure log in getFrameAt to one line per instance.
     */
    private var loadErrorLogged: Boolean = false
    /**
     * When set, loadMediaInfo skips the lookup entirely.
     */
    private var uriInvalid: Boolean = false

    constructor(state: AEVideoResourceState) : this(
        state.name,
        state.uri,
        state.hasAudio,
        state.fileExt,
        state.pureAudio
    ) {
        setCropInfo(state.cropInfo)
    }

    /**
     * Readability is checked only here, so a file that becomes readable later is still treated as
     * invalid.
     */
    init {
        try {
            if (!FileUtils.isReadableFile(uri)) {
                uriInvalid = true
                AppLogger.log(tag, "video uri is not accesible :$uri")
            }
        } catch (e: Exception) {
            uriInvalid = true
            AppLogger.logException(tag, e)
        }
    }

    private fun loadMediaInfo() {
        synchronized(this) {
            // A null lookup result leaves frameInfo null, so the lookup runs again on the next
            // call.
            if (this.frameInfo == null) {
                try {
                    if (uriInvalid)
                        return
                    frameInfo = MediaFrameCache.instance.getImageInfo(uri)
                    if (frameInfo != null) {
                        // Only video with a valid duration is preloaded, and it is preloaded over
                        // its full range.
                        if (PreloadUtils.isValidDuration(frameInfo!!.duration)) {
                            val duration = frameInfo!!.duration
                            if (frameInfo!!.video) {
                                PreloadCache.preload(uri, 0, duration)
                            }
                        }
                    }
                } catch (e: Exception) {
                    AppLogger.logException(tag, e)
                }
            }
        }
    }

    override fun getFrameRate(): Float {
        loadMediaInfo()
        if (frameInfo != null) {
            return frameInfo!!.frameRate
        }
        return 0f
    }

    /**
     * Frames equal duration divided by 1000/fps, with a minimum of 1: 10 000 ms at 30 fps gives an
     * interval of 33.3 ms and 300 frames, and a missing rate or duration yields 1.
     */
    override fun getFrameCount2(): Int {
        val rate = getFrameRate()
        if (rate <= 0)
            return 1
        val duration = getDurationMs()
        if (duration <= 0)
            return 1
        val frameInterval = 1000 / rate
        val c = duration / frameInterval
        if (c < 1) {
            return 1
        }
        return c.toInt()
    }

    override fun getDurationMs(): Double {
        loadMediaInfo()
        if (frameInfo != null) {
            return frameInfo!!.duration.toDouble()
        }
        return 0.0
    }

    /**
     * When hasAudio is true, the clip spans the whole file from 0 to its duration. When the
     * metadata is missing, no clip is returned.
     */
    override fun getAudioClip(startTime: Double): AudioClip? {
        if (hasAudio) {
            loadMediaInfo()
            val info = frameInfo ?: return null
            return AudioClip(
                startTime.toDouble(), AudioSegment(
                    uri,
                    0,
                    info.duration
                )
            )
        }
        return null
    }

    override fun cloneSource(): MediaSource2 {
        val state = AEVideoResourceState()
        state.uri = uri
        state.fileExt = fileExt
        state.hasAudio = hasAudio
        state.pureAudio = pureAudio
        state.cropInfo = getCropInfo()
        state.name = name
        return VideoResource(state)
    }

    override fun ensureInResource(calvivo: ResourceManager) {
        if (!calvivo.isInResDir(uri))
            uri = calvivo.toResourceUri(uri)
    }

    override val height: Int
        get() {
            loadMediaInfo()
            if (frameInfo != null)
                return frameInfo!!.size.height
            return 0
        }

    override val width: Int
        get() {
            loadMediaInfo()
            if (frameInfo != null)
                return frameInfo!!.size.width
            return 0
        }

    override fun hasAudioTrack(): Boolean = hasAudio

    override fun isPureAudio(): Boolean = pureAudio

    override fun getFileExt(): String = fileExt

    override fun getCacheKey(): String = uri

    override fun getType(): Int {
        return 6
    }

    override fun getUploadFiles(): List<Pair<String, String>> {
        return ListUtils.asList(Pair(uri, fileExt))
    }

    override fun prepareUris(
        convertUris: ArrayList<ConvertItem>,
        calvivo: ResourceManager
    ) {
        // Unreadable files are left untouched; otherwise the uri is moved into the resource
        // directory and the manager is told of the change.
        if (FileUtils.isReadableFile(uri)) {
            if (!calvivo.isInResDir(uri)) {
                uri = calvivo.toResourceUri(uri)
                calvivo.markChanged()
            }
        }
    }

    override fun getTotalSize(): Int {
        return FileUtils.getAvailableSize(uri).toInt()
    }

    fun getUriString(): String {
        return uri
    }

    override fun getFrameAt(timepos: Double): Bitmap {
        var timepos = timepos.toLong()
        val width = this.width
        val height = this.height
        val duration = getDurationMs()
        // A duration below 1 ms pins the request to time 0, and times past the end wrap; for
        // example, 12 500 ms into a 5 000 ms clip asks for 2 500 ms.
        if (duration < 1.0) {
            timepos = 0
        } else if (timepos > duration.toLong()) {
            timepos = timepos % duration.toLong()
        }
        var ret = MediaFrameCache.instance
            .loadFrameLocked(uri, timepos, Dimensions(width, height))
        if (ret != null)
            ret = applyFilters(ret)
        if (ret != null)
            return ret
        if (!loadErrorLogged) {
            AppLogger.log(tag, "failed to load media resource $uri")
            loadErrorLogged = true
        }
        // gray placeholder when no frame could be loaded
        ret = BitmapPool.obtainArgb8888(width, height)
        ret.eraseColor(-0x777778)
        // Filters are applied to the placeholder too, so callers see the same processing either
        // way.
        ret = applyFilters(ret)
        return ret
    }

    override fun deleteMediaFiles(calvivo: ResourceManager) {
        // Only files inside the resource directory are deleted; external originals are kept.
        if (calvivo.isInResDir(uri)) {
            AppLogger.log(tag, "delete video file for inresdir:$uri")
            FileUtils.deleteFile(uri)
        }
    }

    /**
     * Writes the same fields that cloneSource copies, so the state can be fed back to the
     * secondary constructor.
     */
    override fun serialize(): String {
        val state = AEVideoResourceState()
        state.uri = uri
        state.fileExt = fileExt
        state.hasAudio = hasAudio
        state.pureAudio = pureAudio
        state.cropInfo = getCropInfo()
        state.name = name
        return ObjectSerializer.toJson(state)
    }

    override fun copyTo(dstDir: String): List<String> {
        // Copies to a name made unique within dstDir and returns that path as a single-item list.
        val dstPath = FileUtils.uniqueFilePath(dstDir, uri)
        FileUtils.copyFileFast(File(this.uri), File(dstPath))
        return ListUtils.asList(dstPath)
    }

    override fun getMediaPaths(calvivo: ResourceManager): List<String> {
        return ListUtils.asList(uri)
    }
}
