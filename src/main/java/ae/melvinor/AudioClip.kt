/*
 * Represents an audio file as a timeline source covering rawStart to rawEnd, in milliseconds, of
 * the file at uri. Uploading runs through prepareUris: a range that can be segmented is queued as
 * a ConvertItem whose callback, applyCut, later swaps in the cut file and rebases the range;
 * otherwise uri is moved to a resource uri. Frames are a 300 by 300 bitmap showing the clip's
 * name. serialize and cloneSource both go through AEAudioState with the same five fields.
 */
package ae.melvinor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import app.audio.AudioClip as TimelineAudio
import com.elrirel.data.MySize
import com.elrirel.utils.FileUtils
import app.audio.effect.AudioSegment
import analytics.BitmapPool
import java.io.File
import java.util.Arrays
import layout.ae.resourcemanage.mode.AEAudioState
import layout.ae.resourcemanage.ui.CropInfo
import app.ui.TextLayoutUtils
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.ObjectSerializer

class AudioClip: BaseResource {

    constructor(state: AEAudioState) : this(state.uri, state.name, state.fileExt, state.rawStart, state.rawEnd)

    /**
     * An unreadable uri is only logged, and construction still completes. The cache key is fixed
     * here from the first uri and range, so later changes by applyCut, prepareUris or
     * ensureInResource leave it as it was.
     */
    constructor(uri: String, name: String, ext: String,rawStart: Long, rawEnd: Long) {
        this.uri = uri
        this.name = name
        this.rawStart = rawStart
        this.rawEnd = rawEnd
        this.ext = ext
        if (!FileUtils.isReadableFile(this.uri)) {
            AppLogger.error(audioTag, "audio uri is not accesible :${this.uri}")
        }
        this.cacheKey = "${uri}_${rawStart}_${rawEnd}"
    }

    var uri: String
        private set
    override var name: String

    private val ext: String
    private var rawStart = 0L
    private var rawEnd = 0L
    private val cacheKey: String

    override fun getCacheKey(): String = cacheKey

    /**
     * Duration is the length of the raw range, e.g. rawStart 2000 and rawEnd 5500 give 3500.0.
     */
    override fun getDurationMs(): Double {
        return ((rawEnd - rawStart)).toDouble()
    }
    override fun getFileExt(): String = ext

    override fun getTotalSize(): Int = FileUtils.getAvailableSize(uri).toInt()
    override fun getCropInfo(): CropInfo? = cropInfo2

    private var cropInfo2: CropInfo? = null
    override fun getType(): Int = 4

    val isSegmentable: Boolean
        get() = true


    override fun prepareUris(
        resUris: java.util.ArrayList<BaseResource.ConvertItem>,
        calviVo: ResourceManager
    ) {
        // Nothing happens for an unreadable uri. For a range that can be segmented, the return
        // skips the resource-uri conversion, because applyCut replaces uri once the cut file
        // exists.
        if (FileUtils.isReadableFile(uri)) {
            if (VideoSegmentUtils.isSegmentable(uri, rawStart, rawEnd)) {
                resUris.add(BaseResource.ConvertItem(true, uri, rawStart, rawEnd) { path, cutMs, rm ->
                    applyCut(path, cutMs, rm)
                })
                return
            }
            AppLogger.error(audioTag,"don't need convert audio on uploading for uri:$uri,rawStart:$rawStart,rawEnd:$rawEnd")
            this.uri = calviVo.toResourceUri(uri)
            calviVo.markChanged()
        }
    }

    override fun getUploadFiles(): List<Pair<String, String>> {
        return Arrays.asList(Pair(uri, ext))
    }

    override fun getFrameCount2(): Int = 0

    override fun getFrameRate(): Float = 0f

    override fun getAudioClip(startTime: Double): TimelineAudio? {
        if (isSegmentable) {
            return TimelineAudio(
                startTime,
                AudioSegment(uri, rawStart, rawEnd)
            )
        }
        return null
    }

    /**
     * Rebases the range onto a cut file that starts at newBegin in the old file, keeping the
     * duration. For example, range 5000 to 8000 with newBegin 4000 becomes 1000 to 4000; with
     * newBegin 6000 the start clamps to 0, giving 0 to 3000. The lock keeps uri, rawStart and
     * rawEnd changing together, and markChanged runs outside it.
     */
    fun applyCut(newUri: String, newBegin: Long, calvivo: ResourceManager) {
        synchronized(this) {
            val oldUri = uri
            val begin = rawStart
            val end = rawEnd
            this.uri = newUri
            val duration = end - begin
            if (begin >= newBegin) {
                rawStart = begin - newBegin
            } else {
                rawStart = 0L
            }
            rawEnd = rawStart + duration
            AppLogger.error(audioTag,"cut audio:$oldUri,begin:$begin,end:$end" +
                    " ,duration:${end - begin}, to newbegin:$rawStart,newend:$rawEnd, new path:$newUri"
            )
        }
        calvivo.markChanged()
    }

    /**
     * AEAudioState carries no crop info, so the clone starts without the cropInfo2 of this clip.
     */
    override fun cloneSource(): MediaSource2 {
        val state = AEAudioState()
        state.rawEnd = rawEnd
        state.rawStart = rawStart
        state.uri = uri
        state.fileExt = ext
        state.name = name
        return AudioClip(state)
    }

    override fun setCropInfo(cropInfo: CropInfo?) {
        cropInfo2 = cropInfo
    }

    override fun ensureInResource(calvivo: ResourceManager) {
        if(!calvivo.isInResDir(uri)) {
            this.uri = calvivo.toResourceUri(uri)
        }
    }

    /**
     * The copy gets a unique path inside dstDir, and that single path is the whole returned list.
     */
    override fun copyTo(dstDir: String): List<String> {
        val expotPath = FileUtils.uniqueFilePath(dstDir,uri)
        FileUtils.copyFileFast(File(uri), File(expotPath))
        return Arrays.asList(expotPath)
    }

    override val height: Int
        get() = 0

    override val width: Int
        get() = 0

    private var textPaint: TextPaint? = null
    private var labelSize: MySize? = null
    private val lock = Any()
    /**
     * Places the top-left of the measured name box at the centre offset of a pooled 300 by 300
     * RGB_565 bitmap. initLabel must run first because the paint and the size are read through
     * non-null assertions.
     */
    override fun getFrameAt(time: Double): Bitmap? {
        val bitmap: Bitmap = BitmapPool.obtainRgb565(300, 300)
        val canvas = Canvas(bitmap)
        initLabel()
        val x: Int = (300 - labelSize!!.width) / 2
        val y: Int = (300 - labelSize!!.height) / 2
        canvas.drawText(name, x.toFloat(), (y + textPaint!!.baselineShift).toFloat(), textPaint!!)
        return bitmap
    }

    /**
     * Builds the paint and label measurement once. The unlocked check skips the lock after setup,
     * and the second check inside the lock stops two threads from both building them. Text size is
     * 14 times display density.
     */
    fun initLabel() {
        if (textPaint != null && labelSize != null) {
            return
        }
        synchronized(lock) {
            if (textPaint == null || labelSize == null) {
                textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
                textPaint!!.typeface = Typeface.SANS_SERIF
                textPaint!!.color = Color.WHITE
                textPaint!!.textSize = 14 * AppUtils.getDensity().toFloat()
                textPaint!!.isAntiAlias = true
                textPaint!!.isFilterBitmap = true
                labelSize = TextLayoutUtils.measureTextSize(name, textPaint, 17, null)
            }
        }
    }
    /**
     * Only a file inside the resource directory is deleted; a uri outside it is left in place.
     */
    override fun deleteMediaFiles(calvivo: ResourceManager) {
        if(calvivo.isInResDir(uri)) {
            AppLogger.error(audioTag, "delete audio file for inresdir:$uri")
            FileUtils.deleteFile(uri)
        }
    }

    override fun hasAudioTrack(): Boolean {
        return true
    }

    /** The clip is sound only. */
    override fun isPureAudio(): Boolean = true

    override fun serialize(): String {
        val state = AEAudioState()
        state.rawEnd = rawEnd
        state.rawStart = rawStart
        state.uri = uri
        state.fileExt = ext
        state.name = name
        var auditStatestr = ObjectSerializer.toJson(state)
        return auditStatestr
    }

    override fun getMediaPaths(calviVo: ResourceManager): MutableList<String> {
        return Arrays.asList(uri)
    }
}
