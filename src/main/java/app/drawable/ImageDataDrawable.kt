/*
 * Draws a LayerClip frame by frame into the caller's bitmap. Every frame index is shifted by the
 * clip's begin frame, the bitmap is fetched from the clip at a size taken from MediaFrameCache,
 * and every frame lasts the clip's single frame duration. currentFrame is the cursor that q draws
 * and then advances, and b marks the source finished for m to report.
 */
package app.drawable

import android.graphics.Bitmap
import analytics.MediaFrameCache
import app.animation.timeline.LayerClip
import app.util2.BitmapUtils
import app.util2.Md5Utils
import gif.BaseGifDrawable
import ae.melvinor.ResourceHolder
import ae.melvinor.ResourceManager
import pl.droidsonroids.gif.FrameSource

/**
 * AE 图片数据逐帧绘制
 */
class ImageDataDrawable(
    private val imageData: LayerClip
) : BaseGifDrawable(), FrameSource {
    private val uniqueId = Md5Utils.generateUuidMd5()
    /**
     * Set only by b, and reported by m.
     */
    private var finished = false
    private var currentFrame = 0L

    override fun b() {
        finished = true
    }

    override fun c(uri: String?, justDecodeMetaData: Boolean) {
    }

    override fun f(): IntArray {
        val frameCount = imageData.getFrameCount().toInt()
        return IntArray(frameCount) { imageData.getFrameDuration().toInt() }
    }

    override fun getDuration(): Int {
        return imageData.getDuration().toInt()
    }

    override fun getHeight(): Int {
        return imageData.getResHeight()
    }

    override fun getWidth(): Int {
        return imageData.getResWidth()
    }

    override fun h(): FrameSource {
        return ImageDataDrawable(imageData)
    }

    override fun i(): Int {
        return imageData.getFrameCount().toInt()
    }

    override fun isOpaque(): Boolean {
        return false
    }

    override fun j(frameBuffer: Bitmap?, frameIndex: Long) {
        // Indexes here are relative to the clip, e.g. index 2 with begin frame 10 fetches frame
        // 12.
        val frame = frameIndex + imageData.getBeginFrame()
        // j fetches at MediaFrameCache's frame size, while q and t use its large size.
        val bitmap = imageData.frameBitmap(frame, MediaFrameCache.getFrameSize().width, MediaFrameCache.getFrameSize().height)
        BitmapUtils.drawBitmapWithMode(bitmap, null, frameBuffer, null)
    }

    override fun k(index: Int): Int {
        return imageData.getFrameDuration().toInt()
    }

    override fun l(): String {
        return "ImageDataDrawable"
    }

    override fun m(): Boolean {
        return finished
    }

    override fun n(): Int {
        return currentFrame.toInt()
    }

    override fun q(frameBuffer: Bitmap?): Long {
        val frame = currentFrame + imageData.getBeginFrame()
        val bitmap = imageData.frameBitmap(frame, MediaFrameCache.getLargeSize().width, MediaFrameCache.getLargeSize().height)
        BitmapUtils.drawBitmapWithMode(bitmap, null, frameBuffer, null)

        // Loops over 0 until i(): with 5 frames the cursor runs 0 to 4, then back to 0.
        currentFrame++
        if (currentFrame >= i()) {
            currentFrame = 0L
        }
        // Returns the clip's fixed frame duration, whichever frame was drawn.
        return imageData.getFrameDuration().toLong()
    }

    override fun r(resourceManage: ResourceManager?): ResourceHolder {
        TODO("not implemented")
    }

    override fun reset(): Boolean {
        return true
    }

    override fun t(frameIndex: Long, frameBuffer: Bitmap?): Int {
        val frame = frameIndex + imageData.getBeginFrame()
        val newBitmap = imageData.frameBitmap(frame, MediaFrameCache.getLargeSize().width, MediaFrameCache.getLargeSize().height)
        BitmapUtils.drawBitmapWithMode(newBitmap, null, frameBuffer, null)
        // Draws the requested frame without moving currentFrame, then returns the fixed frame
        // duration.
        return imageData.getFrameDuration().toInt()
    }
}
