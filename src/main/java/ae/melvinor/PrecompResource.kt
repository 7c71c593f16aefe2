/*
 * Media source for a precomposed layer that has been rendered to a video file at path. Frames are
 * read from MediaFrameCache at a time wrapped into totalTime. When no frame loads, a placeholder
 * bitmap with centred text is drawn instead, and both kinds of frame go through applyFilters.
 * updateFromComposition refreshes size, rate, duration and path. toState, serialize and
 * cloneSource all share one state snapshot.
 */
package ae.melvinor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import app.audio.AudioClip
import app.ui.TextLayoutUtils
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.ListUtils
import app.util2.ObjectSerializer
import analytics.BitmapPool
import analytics.MediaFrameCache
import com.airbnb.lottie.model.layer.CompositionModel
import com.elrirel.data.MySize
import com.elrirel.utils.FileUtils
import java.io.File
import imaging.Dimensions
import layout.ae.resourcemanage.mode.AEPrecompResourceState

class PrecompResource : BaseResource {
	 /**
	  * Set to 1 or 0 at construction, depending on whether path is readable; updateFromComposition
	  * replaces it.
	  */
	 var sourceScale: Float = 0f
	val layerId: Int
	private var path: String
	 private var frameRate: Float = 0f
	override var height: Int = 0
	override var width: Int = 0
	private var layerName: String
	override var name: String
		get() = layerName
		set(value) {
			layerName = value
		}
	private var totalTime: Long = 0
	private val fileExt: String
	/**
	 * Limits the load-failure error to one log line per instance.
	 */
	private var missingWarned: Boolean = false
	 override fun getTotalSize(): Int {
		if (!TextUtils.isEmpty(path)) {
			// Size comes from the file at path, and an empty path counts as 0.
			return FileUtils.getAvailableSize(path).toInt()
		}
		return 0
	}

	 override fun getUploadFiles(): List<kotlin.Pair<String, String>> {
		// Returns one upload entry that pairs the file path with its extension.
		return ListUtils.listOf<Pair<String, String>>(Pair(path, fileExt))
	}

	 override fun preload(calvivo: ResourceManager) {
	}

	 // The rendered file is rebuilt from the composition, so it is not deleted with the media.
	 override fun deleteMediaFiles(calvivo: ResourceManager) {
	}

	 override fun prepareUris(convertUris: ArrayList<BaseResource.ConvertItem>, calvivo: ResourceManager) {
	}

	/**
	 * fileExt is not in the state, so the default extension applies.
	 */
	constructor(state: AEPrecompResourceState) : this(state.name, state.layerId, state.path, state.width, state.height, state.fps, state.totalTime) {
		setCropInfo(state.cropInfo)
	}

	constructor(name: String, layerId: Int, path: String, width: Int, height: Int, frameRate: Float, totalTime: Long, fileExt: String = PRECOMP_FILE_EXT) {
		this.layerName = name
		this.layerId = layerId
		this.path = path
		this.width = width
		this.height = height
		this.frameRate = frameRate
		this.totalTime = totalTime
		this.fileExt = fileExt
		// Example: a readable path gives 1, so countPending reports 100.
		sourceScale = if (FileUtils.isReadableFile(path)) 1f else 0f
		// This runs after the frameDuration initializer despite the later declaration, because
		// property initializers run before a secondary constructor body. Example: 25 fps gives 40
		// ms.
		frameDuration = if (getFrameRate() > 0) 1000 / getFrameRate() else 0f
	}

	private var frameDuration = 0f
	override fun getCacheKey(): String {
		return "precomp_" + layerId
	}

	 override fun getFrameCount2(): Int {
		if (frameDuration <= 0) {
			return 1
		}
		// Example: 2000 ms at 40 ms per frame gives 50 frames, while a zero rate yields 1 frame.
		return (totalTime / frameDuration).toInt()
	}

	private var textPaint: TextPaint? = null
	private var lastWidth = 0
	private var lastHeight = 0
	private var textBounds: MySize = MySize()
	 override fun countPending(calvivo: ResourceManager): Int {
		return (sourceScale * 100).toInt()
	}

	 override fun getFrameAt(pos: Double): Bitmap? {
		val width = this.width
		val height = this.height
		// position wrapped into the precomp duration
		val currentFrameTime: Number = if (getDurationMs() < 1) 0 else (if (pos > getDurationMs().toLong()) pos % getDurationMs().toLong() else pos)
		// Example: with totalTime 2000, pos 4500 maps to 500, but pos exactly 2000 is kept because
		// only larger values wrap; a duration under 1 ms always yields 0.
		val currentPts: Long = currentFrameTime.toLong()
		if (!TextUtils.isEmpty(path)) {
			// The frame is requested at this resource's own width and height.
			val img = MediaFrameCache.getInstance().loadFrameLocked(path, currentPts, Dimensions(width, height))
			if (img != null) {
				return applyFilters(img)
			}
			if (!missingWarned) {
				AppLogger.error(PrecompTag.getTag(), "failed to load media resource " + path)
				missingWarned = true
			}
		}
		// placeholder frame with centered text
		val text = String.format("Building Precomp")
		initTextPaint()
		val bitmap = BitmapPool.obtainArgb8888(width, height)
		// Re-measures only when no measurement exists yet or the size changed; otherwise
		// textBounds is reused.
		if (textBounds.width == 0 || lastWidth != width || lastHeight != height) {
			textBounds = TextLayoutUtils.measureTextSize(text, textPaint, Gravity.CENTER, width)
			lastWidth = width
			lastHeight = height
		}
		val c = Canvas(bitmap)
		// The offsets centre the measured block, and ty is passed to drawText as the baseline.
		val tx = (width - textBounds.width) / 2
		val ty = (height - textBounds.height) / 2
		c.drawText(text, tx.toFloat(), ty.toFloat(), textPaint!!)
		return applyFilters(bitmap)
	}

	private fun initTextPaint() {
		// Text size is chosen from width on the first call and is not updated afterwards.
		if (textPaint != null) return
		textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
		textPaint!!.setTypeface(Typeface.SANS_SERIF)
		textPaint!!.setColor(-0x10000)
		textPaint!!.setTextSize(if (width <= 800) AppUtils.getDensity() * 12 else AppUtils.getDensity() * 16)
		textPaint!!.setAntiAlias(true)
		textPaint!!.setFilterBitmap(true)
	}

	override fun releaseResources(calvivo: ResourceManager) {
	}

	override fun isPureAudio(): Boolean {
		return false
	}

	 override fun getDurationMs(): Double {
		return totalTime.toDouble()
	}

	override fun getFrameRate(): Float {
		return frameRate
	}

	fun setFrameRate(frameRate: Float) {
		this.frameRate = frameRate
	}

	override fun getFileExt(): String {
		return fileExt
	}

	override fun getByteSize(): Long {
		return layerId.toLong()
	}

	 override fun serialize(): String {
		return ObjectSerializer.toJson3(toState())
	}

	 override fun copyTo(dstDir: String): List<String> {
		// Only the copy's path is returned; this resource keeps its own path.
		val dstFile = FileUtils.uniqueFilePath(dstDir, path)
		val ret = arrayOf<String>(dstFile)
		FileUtils.copyFileFast(File(path), File(dstFile))
		return ListUtils.listOf<String>(*ret)
	}

	/**
	 * Overwrites the size, scale, rate, duration and path from the composition. frameDuration is
	 * recomputed from the new rate.
	 */
	fun updateFromComposition(composition: CompositionModel) {
		width = composition.getLayerSize().width
		height = composition.getLayerSize().height
		sourceScale = composition.Ub()
		frameRate = composition.getFrameRate()
		frameDuration = if (getFrameRate() > 0) 1000 / getFrameRate() else 0f
		// Rounded to a Long.
		totalTime = Math.round(composition.hc())
		path = composition.Yb()
	}

	/**
	 * sourceScale and fileExt are not stored, so a resource rebuilt from this state recomputes
	 * sourceScale from file readability and uses the default extension.
	 */
	fun toState(): AEPrecompResourceState {
		val state = AEPrecompResourceState()
		state.layerId = layerId
		state.fps = getFrameRate()
		state.height = (height)
		state.width = (width)
		state.path = (path)
		state.totalTime = (totalTime)
		state.cropInfo = getCropInfo()
		state.name = name
		return state
	}

	 override fun cloneSource(): MediaSource2 {
		val state = toState()
		// The clone carries only what toState stores.
		val pr = PrecompResource(state)
		return pr
	}

	 override fun getType(): Int {
		return 5
	}

	 override fun ensureInResource(calvivo: ResourceManager) {
		// Paths already in the resource directory are left unchanged, so repeated calls convert a
		// path at most once.
		if (!calvivo.isInResDir(path)) {
			path = calvivo.toResourceUri(path)
		}
	}

	 override fun getMediaPaths(calvivo: ResourceManager): List<String> {
		val ret = ListUtils.listOf<String>(path)
		return ret
	}

	 override fun getAudioClip(startTime: Double): AudioClip? {
		return null
	}

	 override fun hasAudioTrack(): Boolean {
		return false
	}

	companion object {
		/** Precomps are rendered to WebM (CompositionModel writes them through Mp4Writer(true)). */
		const val PRECOMP_FILE_EXT = "webm"
	}
}
