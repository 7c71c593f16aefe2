/*
 * Serves video frames through the FrameDecoder methods. The uri's metadata gives the size, the
 * frame count and a fixed per-frame delay. Each frame request turns a frame index into a
 * millisecond position and draws the cached frame from MediaFrameCache, scaled, into the caller's
 * bitmap. j and t set positionMs, q and n read it, and reset sets it to 0. Recycling only sets a
 * flag.
 */
package app.video

import android.graphics.Bitmap
import analytics.MediaCodecFactory
import analytics.MediaFrameCache
import ae.melvinor.ResourceHolder
import ae.melvinor.ResourceManager
import app.util2.BitmapUtils
import decoder.FrameDecoder
import pl.droidsonroids.gif.FrameSource

class VideoDrawable2(): FrameDecoder() {

    private var recycled = false
    private var width: Int = 0
    private var height: Int = 0
    private var frameCount:Int = 0
    private var duration:Int = 0
    private var frameDelayMs: Int=0
    lateinit var uri:String
    constructor(uri: String) : this(){
        c(uri, false)
    }
    @Synchronized
    override fun b() {
        if (recycled) {
            return
        }
        recycled = true

    }



    override fun c(uri: String?, justDecodeMetaData: Boolean) {
        this.uri=uri!!
        val spec= MediaCodecFactory.createSource(uri)
        frameCount=spec.orientation
        width=spec.width
        height=spec.height
        // The delay is 1000 divided by spec.scale, truncated: a scale of 30 gives 33 ms, so 100
        // frames give a 3300 ms duration.
        frameDelayMs=(1000/spec.scale).toInt()
        duration=frameDelayMs* frameCount
        MediaCodecFactory.cacheSource(uri,spec)
    }

    override fun d(savedState: LongArray?, mBuffer: Bitmap?): Int {
        return 0
    }


    override fun e(): Long {
        return 0L
    }

    override fun f(): IntArray {
        val arr=IntArray(i())
        for(i in 0 until arr.size)
            arr[i]=frameDelayMs
        return arr
    }

    override fun g() {
        //do nothing
    }

    override fun getDuration(): Int {
        return duration
    }
    override fun getHeight(): Int {
        return height
    }

    override fun getWidth(): Int {
        return width
    }

    /**
     * A new instance from the same uri, which loads the metadata again.
     */
    override fun h(): FrameSource {
        return VideoDrawable2(uri)
    }

    override fun i(): Int {
        return frameCount
    }
    override fun isOpaque(): Boolean {
        return true
    }

    /**
     * Draws the frame at [frameIndex] into [bitmap].
     */
    @Synchronized
    override fun j(bitmap: Bitmap?, frameIndex: Long) {
        // Frame 10 at 33 ms per frame maps to 330 ms. j uses loadAdaptive, while q uses loadLarge.
        // A null cache result leaves the bitmap unchanged.
        positionMs=frameIndex*frameDelayMs
        val bitmap1=MediaFrameCache.instance.loadAdaptive(uri,positionMs)
        if(bitmap1!=null)
            BitmapUtils.drawBitmapScaled(bitmap1,null,bitmap,null)
    }

    override fun k(index: Int): Int {
        return frameDelayMs
    }

    override fun l(): String {
        return "video"
    }

    override fun m(): Boolean {
        return recycled
    }


    private var positionMs=0L

    override fun n(): Int {
        // The index is derived back from the position, so 330 ms at 33 ms per frame gives 10.
        return if (frameDelayMs == 0) 0 else (positionMs / frameDelayMs).toInt()
    }

    override fun p(): LongArray {
        return LongArray(0)
    }

    @Synchronized
    override fun q(frameBuffer: Bitmap?): Long {

        val bitmap1=MediaFrameCache.instance.loadLarge(uri,positionMs)
        if(bitmap1!=null)
            BitmapUtils.drawBitmapScaled(bitmap1,null,frameBuffer,null)
        return frameDelayMs.toLong()
    }

    override fun r(resourceManage: ResourceManager): ResourceHolder {
        return resourceManage.getOrCreateResource(uri)
    }

    override fun reset(): Boolean {
        positionMs=0L
        return true
    }

    @Synchronized
    override fun t(frameIndex: Long, bitmap: Bitmap?): Int {
        // Sets the position, draws through q and returns the frame delay.
        positionMs=frameIndex* frameDelayMs.toLong()
        return q(bitmap).toInt()
    }
}
