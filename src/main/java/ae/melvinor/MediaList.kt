/*
 * Treats an ordered list of clips as one resource whose timeline is the clips played back to back.
 * Construction aligns frame rates, records whether any clip path is readable, and preloads video
 * clips. Duration, frame count, audio lookup and frame lookup all walk the list in order, adding
 * up clip durations. getFrameAt maps a timeline position to one clip and a local offset, then
 * loads and filters the frame. For upload, prepareUris either moves clips into the resource
 * directory or queues conversions whose callbacks rewrite each clip's path and time window.
 */
package ae.melvinor

import android.graphics.Bitmap
import android.graphics.Color
import analytics.BitmapPool
import analytics.MediaFrameCache
import app.audio.AudioClip
import app.audio.effect.AudioSegment
import app.album.PreloadCache
import app.album.PreloadUtils
import app.util2.AppLogger
import app.util2.BitmapUtils
import app.util2.ObjectSerializer
import app.callback.ResultCallback2
import com.elrirel.data.MySize
import com.elrirel.data.maker_entity.VideoToGifItem
import com.elrirel.utils.FileUtils
import imaging.Dimensions
import java.io.File
import layout.ae.resourcemanage.mode.AEMediaListState

class MediaList(private val mediaList: List<VideoToGifItem>, override var name: String) :
    BaseResource() {

    /**
     * Makes sure a failed frame load is logged only once per instance, even though getFrameAt
     * keeps returning placeholders.
     */
    private var loggedLoadFailure = false
    /**
     * Null until isPureAudio first runs; after that it holds the computed answer.
     */
    private var pureAudioCache: Boolean? = null
    private var hasAccessibleMedia: Boolean = false

    init {
        alignFrameRates(mediaList)
        // True if at least one clip path is readable. Otherwise the first clip's path is logged,
        // or null if the list is empty.
        mediaList.firstOrNull { FileUtils.isReadableFile(it.getmVideoPath()) }?.let {
            hasAccessibleMedia = true
        } ?: run {
            hasAccessibleMedia = false
            AppLogger.error(getTag(), "medialist uri is not accesible :" + mediaList.firstOrNull()?.getmVideoPath())
        }
        mediaList.forEach {
            // Only video clips whose duration passes isValidDuration are preloaded, each over its
            // own start-to-end window.
            if (it.isVideo() && PreloadUtils.isValidDuration(it.getDurationInMs())) {
                PreloadCache.preload(
                    it.getmVideoPath(),
                    it.getStartTimeMs(), it.getEndTimeMs()
                )
            }
        }
    }

    constructor(mediaSource: AEMediaListState) : this(
        mediaSource.mediaList, mediaSource.name
    ) {
        setCropInfo(mediaSource.cropInfo)
    }

    /**
     * The if on the next line has no braces, so the if/else below it is its whole body. Unreadable
     * clips are skipped. A readable clip that is not segmentable has its path moved to a resource
     * URI. A readable clip that is segmentable gets a ConvertItem queued in convertUris.
     */
    override fun prepareUris(
        convertUris: ArrayList<ConvertItem>,
        calvivo: ResourceManager
    ) {
        var modified = false
        mediaList.forEach { item ->
            if(FileUtils.isReadableFile(item.getmVideoPath()))
            if (!VideoSegmentUtils.isSegmentable(item.mRawVideoPath, item.getStartTimeMs(), item.getEndTimeMs())) {
                item.mRawVideoPath = calvivo.toResourceUri(item.mRawVideoPath)
                AppLogger.error(getTag(), "don't need to convert video on upload for url:" + item.rawVideoPath)
                modified = true
                // Only moves on to the next clip; the loop keeps running.
                return@forEach
            }
        else {
                AppLogger.error(
                    getTag(),
                    "need to convert video on upload for url:" + item.rawVideoPath
                )
                convertUris.add(
                    ConvertItem(
                        false,
                        item.mRawVideoPath,
                        item.getStartTimeMs(),
                        item.getEndTimeMs(),
                        object : ResultCallback2<String, Long, ResourceManager> {
                            // Applied after conversion: value is the new path and value2 is
                            // subtracted from the old start. Duration is read before beginTime is
                            // rewritten, and endTime becomes the new beginTime plus that duration.
                            // With start 5000, value2 3000 and duration 3000, beginTime becomes
                            // 2000 and endTime 5000. With start 1000 and value2 3000, beginTime
                            // clamps to 0.
                            override fun onResult(value: String, value2: Long, value3: ResourceManager) {
                                val oldPath = item.mRawVideoPath
                                val oldBegin = item.beginTime
                                val oldEnd = item.endTime
                                item.mRawVideoPath = value
                                val duration = item.getDurationInMs()
                                item.beginTime = if (item.getStartTimeMs() >= value2) {
                                    item.getStartTimeMs() - value2
                                } else {
                                    0
                                }
                                item.endTime = item.beginTime + duration
                                AppLogger.error(
                                    getTag(),
                                    "cut video:" + oldPath + ",begin:" + oldBegin + ",end:" + oldEnd + ",duration:" + (oldEnd - oldBegin) + " to new path:" + value + ",newbegin:" + item.beginTime + ",newend:" + item.endTime
                                )
                                // Converted clips report their change through the ResourceManager
                                // passed to the callback, not through the modified flag.
                                value3.saveModified(true)
                            }
                        },
                    )
                )
            }
        }
        // markChanged runs once, and only if at least one clip path was moved into the resource
        // directory.
        if (modified) {
calvivo.markChanged()
        }
    }

    /**
     * One pair per clip: its path and its raw extension, or an empty string when there is no
     * extension.
     */
    override fun getUploadFiles(): List<Pair<String, String>> =
        mediaList.map { Pair(it.getmVideoPath(), it.rawFileExt ?: "") }

    /**
     * Picks the first clip with more than one frame, so width and height come from a real video
     * rather than a still. Falls back to the first clip, and mediaList[0] throws on an empty list.
     */
    private fun findFramedItem(): VideoToGifItem {
        return mediaList.firstOrNull {
            return@firstOrNull it.getFrameCount() > 1
        } ?: run {
            return@run mediaList[0]
        }
    }

    /**
     * Reads only the first clip; alignFrameRates has already given every clip the same rate when
     * there are two or more.
     */
    override fun getFrameRate(): Float = mediaList[0].decode_framerate
    override val width: Int
        get() {
            return findFramedItem().width
        }
    override val height: Int
        get() {
            return findFramedItem().height
        }

    override fun getFrameCount2(): Int {
        var count = 0
        mediaList.forEach {
            count += it.getFrameCount()
        }
        // Never reports fewer than one frame, even when all clips report zero.
        count = if (count < 1) {
            1
        } else {
            count
        }
        return count
    }

    override fun isPureAudio(): Boolean {
        // The answer is true only if every clip is pure audio. The forEach return only skips to
        // the next clip, but once the flag is false it stays false.
        return pureAudioCache ?: run {
                pureAudioCache = true
                mediaList.forEach {
                    if (!it.isPureAudio()) {
                        pureAudioCache = false
                        return@forEach
                    }
                }
                pureAudioCache!!
            }
    }

    override fun getDurationMs(): Double {
        var time = 0L
        mediaList.forEach {
            time += it.getDurationInMs()
        }
        return time.toDouble()
    }

    override fun getFileExt(): String {
        if (mediaList.size > 0) {
            return mediaList[0].rawFileExt ?: ""
        }
        return ""
    }

    /**
     * Copies each raw file to a unique path inside dstDir and returns the new paths in clip order.
     */
    override fun copyTo(dstDir: String): List<String> {
        val list = ArrayList<String>(mediaList.size)
        mediaList.forEach {
            val path = FileUtils.uniqueFilePath(dstDir, it.mRawVideoPath)
            FileUtils.copyFileFast(File(it.mRawVideoPath), File(path))
            list.add(path)
        }
        return list
    }

    override fun getTotalSize(): Int {
        var totalSize = 0
        mediaList.forEach {
            // Each clip's size is cut down to an Int before it is added.
            totalSize += FileUtils.getAvailableSize(it.getmVideoPath()).toInt()
        }
        return totalSize
    }

    override fun getCacheKey(): String {
        var values: String = ""
        mediaList.forEach {
            // The key joins path, start and end for every clip with no separator between clips,
            // for example "a.mp4_0_3000b.mp4_0_2000".
            values += (it.getmVideoPath() + "_" + it.getStartTimeMs() + "_" + it.getEndTimeMs())
        }
        return values
    }

    override fun getAudioClip(startTime: Double): AudioClip? {
        if (!hasAudioTrack()) {
            return null
        }
        // begin adds up the durations of the clips before the first clip with audio. With a 3000
        // ms silent clip, then a clip with audio, and startTime 500, the clip starts at 3500.
        var begin: Long = 0
        mediaList.forEach {
            if (it.hasAudio) {
                return AudioClip(
                    begin + startTime,
                    AudioSegment(it.getmVideoPath(), it.beginTime, it.endTime)
                )
            }
            begin += it.getDurationInMs()
        }
        return null
    }

    override fun cloneSource(): MediaSource2 {
        val state = AEMediaListState()
        state.mediaList = mediaList
        state.cropInfo = getCropInfo()
        state.name = name
        // Building the clone runs init again, which realigns frame rates and preloads the clips.
        return MediaList(state)
    }

    override fun ensureInResource(calvivo: ResourceManager) {
        for (item in mediaList) {
            if (!calvivo.isInResDir(item.mRawVideoPath)) {
                // Only paths outside the resource directory are rewritten, so calling this again
                // makes no further changes.
                item.mRawVideoPath = calvivo.toResourceUri(item.mRawVideoPath)
            }
        }
    }

    override fun getFrameAt(pos: Double): Bitmap? {
        var position = pos.toLong()
        val duration = getDurationMs().toLong()
        // Positions past the end wrap around: with a 5000 ms total, 7200 becomes 2200. A position
        // equal to the total is kept, and a negative one stays negative.
        position = if (duration < 1) {
            0
        } else {
            if (position > duration) {
                position % duration
            } else {
                position
            }
        }
        var begin = 0L
        // begin is added to inside the predicate, so when a clip matches, begin holds that clip's
        // start on the timeline. Clip ranges include their start but not their end.
        val findedItem = mediaList.firstOrNull() {
            if (begin <= position && position < (begin + it.getDurationInMs())) {
                return@firstOrNull true
            }
            begin += it.getDurationInMs()
            return@firstOrNull false
        } ?: run {
            // A zero-length timeline uses the first clip. A position exactly at the end uses the
            // last clip, with begin set to that clip's start. Anything else, such as a negative
            // position, makes getFrameAt return null.
            if (duration == 0L && mediaList.size > 0) {
                return@run mediaList[0]
            } else if (duration == position) {
                begin -= mediaList.last().getDurationInMs()
                return@run mediaList.last()
            } else {
                return null
            }
        }
        // The local offset is shifted by the clip's own beginTime. With clips of 3000 ms and 2000
        // ms, where the second has beginTime 1000, position 4200 gives framePos 2200.
        val framePos: Long = position - begin + findedItem.beginTime
        // Frames from any clip but the first are compared with the fitted size. If they differ,
        // they are drawn centred into a pooled bitmap of that size before filtering.
        val isFallbackFrame = findedItem != mediaList[0]
        val bitmap = MediaFrameCache.getInstance()
                .loadFrameLocked(
                    findedItem.getmVideoPath(),
                    framePos,
                    Dimensions(width, height)
                )
        return if (bitmap != null) {
            if (isFallbackFrame) {
                val dstSize = BitmapUtils.fitSize(MySize(width, height), width, height)
                if (dstSize.width != bitmap.width || dstSize.height != bitmap.height) {
                    val dstBmp =
                        BitmapPool.obtainArgb8888(dstSize.width, dstSize.height)
                    BitmapUtils.drawCenteredBitmap(bitmap, dstBmp)
                    applyFilters(dstBmp)
                } else {
                    applyFilters(bitmap)
                }
            } else {
                applyFilters(bitmap)
            }
        } else {
            // When loading fails, a grey bitmap of the resource size goes through the same
            // filters, so callers still get a frame.
            if (!loggedLoadFailure) {
                AppLogger.error(getTag(), "failed to load media resource " + findedItem.getmVideoPath())
                loggedLoadFailure = true
            }
            applyFilters(BitmapPool.obtainArgb8888(width, height).apply {
                eraseColor(Color.GRAY)
            })
        }
    }

    override fun deleteMediaFiles(calvivo: ResourceManager) {
        for (item in mediaList) {
            val uri = item.getmVideoPath()
            // Only files inside the resource directory are deleted; clips pointing elsewhere are
            // left alone.
            if (calvivo.isInResDir(uri)) {
AppLogger.error(getTag(), "delete media file for inresdir:" + item.getmVideoPath())
                FileUtils.deleteFile(item.getmVideoPath())
            }
        }
    }

    override fun getType(): Int {
        return 3
    }

    /**
     * Writes the same three fields that cloneSource copies, so the result can rebuild an equal
     * MediaList through the state constructor.
     */
    override fun serialize(): String {
        val serializeObject = AEMediaListState()
        serializeObject.mediaList = mediaList
        serializeObject.cropInfo = getCropInfo()
        serializeObject.name = name
        return ObjectSerializer.toJson(serializeObject)
    }

    override fun hasAudioTrack(): Boolean {
        // True as soon as any one clip has audio; getAudioClip relies on this to return null
        // early.
        return mediaList.any { it.hasAudio }
    }

    override fun getMediaPaths(calvivo: ResourceManager): List<String> {
        val paths = java.util.ArrayList<String>(mediaList.size)
        mediaList.forEach {
            paths.add(it.getmVideoPath())
        }
        return paths
    }
}
