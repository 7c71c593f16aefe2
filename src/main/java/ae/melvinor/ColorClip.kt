/*
 * Supplies a solid-colour source of fixed width and height with no files, no audio, zero duration
 * and a single frame. Each frame is a pooled ARGB_8888 bitmap filled with the colour and then
 * passed through applyFilters. State round-trips through AEColorState for cloning and
 * serialization.
 */
package ae.melvinor

import android.graphics.Bitmap
import app.audio.AudioClip as TimelineAudio
import analytics.BitmapPool
import java.util.Collections
import layout.ae.resourcemanage.mode.AEColorState
import app.util2.ObjectSerializer

class ColorClip: BaseResource{
    private val color:Int
    override val width: Int
    override val height: Int
    private val validResource: Boolean
    private val fileExt: String
    override var name: String = ""

    /**
     * The state's name is carried over, so a clip built from state keeps its name.
     */
    constructor(state: AEColorState) : this(state.color, state.width, state.height) {
        this.name = state.name
    }

    /**
     * validResource defaults to true and fileExt to empty; fileExt is what getFileExt returns.
     */
    constructor(color: Int, width: Int, height: Int, validResource:Boolean = true,fileExt: String = "") {
        this.color = color
        this.width = width
        this.height = height
        this.validResource = validResource
        this.fileExt = fileExt
    }

    fun getColor(): Int{
        return color
    }

    override fun getType(): Int {
        return 1
    }

    override fun getFrameRate(): Float = 0f

    override fun getFrameCount2(): Int = 1

    override fun getDurationMs(): Double = 0.0

    override fun getTotalSize(): Int = 0

    /**
     * The key covers only colour and size, so two clips that differ only by name share a key.
     */
    override fun getCacheKey(): String = "${color}_${width}_${height}"

    val isSegmentable: Boolean
        get() = false

    override fun hasAudioTrack(): Boolean {
        return false
    }

    override fun isPureAudio(): Boolean = false

    override fun getFileExt(): String = fileExt

    override fun prepareUris(
        resUris: java.util.ArrayList<BaseResource.ConvertItem>,
        calviVo: ResourceManager
    ) {
    }

    override fun getUploadFiles(): List<Pair<String, String>> {
        return Collections.emptyList()
    }

    override fun ensureInResource(calvivo: ResourceManager) {
    }

    override fun copyTo(dstDir: String): List<String> {
        return Collections.emptyList()
    }

    override fun getAudioClip(startTime: Double): TimelineAudio? {
        return null
    }

    /**
     * AEColorState carries only colour, size and name, so the clone and any clip built from
     * serialized state get the default validResource and fileExt.
     */
    override fun cloneSource(): MediaSource2 {
        val state = AEColorState()
        state.color = color
        state.width = width
        state.height = height
        state.name = name
        return ColorClip(state)
    }

    /**
     * eraseColor overwrites the whole pooled bitmap, so earlier contents never show through.
     */
    override fun getFrameAt(time: Double): Bitmap? {
        val frame = BitmapPool.obtainArgb8888(width, height)
        frame!!.eraseColor(color)
        return applyFilters(frame)
    }

    override fun deleteMediaFiles(calvivo: ResourceManager) {
    }

    override fun serialize(): String {
        val state = AEColorState()
        state.color = color
        state.width = width
        state.height = height
        state.name = name
        var auditStatestr = ObjectSerializer.toJson(state)
        return auditStatestr
    }

    override fun getMediaPaths(calviVo: ResourceManager): MutableList<String> {
        return Collections.emptyList<String>()
    }
}
