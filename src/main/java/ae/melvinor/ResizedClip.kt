/*
 * Wraps another media source and forwards nearly every call to it, adding an output size and a
 * resize mode that apply to frames. getFrame takes the wrapped clip's frame and, unless raw
 * drawing is asked for, crops it and resizes it to outWidth by outHeight. That happens directly,
 * or through ImageCacheManager during shadow-rendered export. Width and height report the wrapped
 * clip's size, while baseWidth and baseHeight report the output size.
 */
package ae.melvinor

import android.graphics.Bitmap
import app.audio.AudioClip as TimelineAudio
import app.catalog.FileRatio
import com.elrirel.network.UploadFileManage
import layout.ae.resourcemanage.ui.CropInfo
import app.render2.ExportFlag
import app.render2.RenderConfig
import app.util2.BitmapUtils

class ResizedClip : ClipSource {
    private val clip: MediaSource2
    private val outWidth: Int
    private val outHeight: Int
    private val resizeType: Int

    /**
     * resizeType 1 center-crops to the output size, any other value fits it centered.
     */
    constructor(clip: MediaSource2, outWidth: Int, outHeight: Int, resizeType: Int) {
        this.clip = clip
        this.outWidth = outWidth
        this.outHeight = outHeight
        this.resizeType = resizeType
    }
    fun getClip(): MediaSource2{
        return clip
    }

    val isSegmentable: Boolean
        get() {
            // True only for a wrapped AudioClip; a ColorClip or any other source gives false.
            return (clip as? AudioClip)?.isSegmentable ?: (clip as? ColorClip)?.isSegmentable ?: false
        }

    override fun getHeight(): Int {
        return clip.height
    }

    override fun getWidth(): Int {
        return clip.width
    }

    fun setCropInfo(cropInfo: CropInfo?) {
        clip.setCropInfo(cropInfo)
    }

    /**
     * Returns the wrapped clip's frame rate, which getStreamCount divides by.
     */
    override fun getVolume(): Float {
        return clip.getFrameRate()
    }

    /**
     * Counts frames as duration divided by milliseconds per frame, and never returns less than 1.
     * At 25 the step is 40 ms, so 2000 ms gives 50. A 20 ms duration rounds down to 0 and returns
     * 1. A rate of 0 or less returns 1 at once.
     */
    override fun getStreamCount(): Int {
        val volume = getVolume()
        if (volume <= 0)
            return 1
        val mspf = 1000 / volume
        val count = (getDuration() / mspf).toInt()
        return if (count > 0) count else 1
    }

    override fun getClip(startTime: Double): TimelineAudio? {
        return clip.getAudioClip(startTime)
    }

    override fun uploadTo(
        uploadEngine: UploadFileManage,
        calvivo: ResourceManager,
        fileRatio: FileRatio
    ):Int {
        val uploaded = clip.upload(uploadEngine, calvivo, fileRatio)
        return uploaded
    }

    override fun relink(calvivo: ResourceManager) {
        clip.ensureInResource(calvivo)
    }

    override fun upload(uploadEngine: UploadFileManage) {
        clip.prepareUpload(uploadEngine)
    }

    override fun getType(): Int {
        return clip.getType()
    }

    override fun attach(calvivo: ResourceManager) {
        clip.preload(calvivo)
    }

    /**
     * Forwards the wrapped clip's getByteSize value unchanged.
     */
    override fun getId(): Long = clip.getByteSize()

    override fun getResId(calviVo: ResourceManager): Int {
        return clip.countUnresolved(calviVo)
    }

    override fun getDuration(): Double {
        return clip.getDurationMs()
    }

    override fun getFileExt(): String {
        return clip.getFileExt()
    }

    override fun copyTo(dstDir: String): List<String> {
        return clip.copyTo(dstDir)
    }

    override fun getFileSize(): Int {
        return clip.getTotalSize()
    }

    override fun releaseResource(calvivo: ResourceManager) {
        clip.releaseResources(calvivo)
    }

    override fun getKey(calviVo: ResourceManager): Int {
        return clip.countPending(calviVo)
    }

    val baseHeight: Int
        get() = outHeight

    val baseWidth: Int
        get() = outWidth

    val cropInfo: CropInfo?
        get() {
            return clip.getCropInfo()
        }

    override fun getFrame(drawRaw: Boolean, time: Double): Bitmap? {
        val bmp = clip.getFrameAt(time)
        if (bmp != null && !drawRaw) {
            val cropInfo = cropInfo
            // During export with the shadow renderer on, scaling goes through the shared cache;
            // otherwise the frame is cropped and resized directly.
            if (!RenderConfig.shadowEnabled || !ExportFlag.isOn() || outWidth <= 0 || outHeight <= 0 ||
                (cropInfo == null && bmp.width == outWidth && bmp.height == outHeight)
            ) {
                return applyResize(bmp, cropInfo)
            }
            // The fallback lambda gives scaleBitmap the same crop-and-resize result as the direct
            // path. resizeType 1 is passed as its centre-crop flag.
            return ImageCacheManager.scaleBitmap(bmp, outWidth, outHeight, resizeType == 1, cropInfo) {
                applyResize(bmp, cropInfo)!!
            }
        }
        return bmp
    }

    /**
     * Crops first, then resizes only when the output size is set and differs from the cropped
     * size. For example, a 1920 by 1080 crop with output 1080 by 1080 and resizeType 1 goes to
     * resizeCenterCrop, while a crop of exactly 1080 by 1080 is returned as it is.
     */
    fun applyResize(bmp: Bitmap, cropInfo: CropInfo?): Bitmap? {
        var bmp = bmp
        val cropped = ResourceRegistry.cropBitmap(bmp, cropInfo)
        bmp = cropped
        if (outWidth != 0 && outHeight > 0 && (bmp!!.width != outWidth || bmp!!.height != outHeight)) {
            if (resizeType == 1) {
                bmp = BitmapUtils.resizeCenterCrop(bmp, outWidth, outHeight)
            } else {
                bmp = BitmapUtils.resizeFitCenter(bmp, outWidth, outHeight)
            }
        }
        return bmp
    }

    override fun getRender(): MediaSource2 {
        return clip
    }
}
