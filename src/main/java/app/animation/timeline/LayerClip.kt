/*
 * Represents a resource placed on a layer between beginTime and endTime, and converts between
 * times and frame indices using the resource's render frame rate. The secondary constructors get
 * the ResourceHolder in different ways: directly, from a payload, or from a Grabber with a
 * ResourceManager. The two-argument constructor spans the whole resource duration. All frame and
 * step helpers rely on getFrameDuration, so a render without a positive frame rate turns steps
 * into zero and indices into 0. Bitmaps are fetched through the holder, either bounded by a size
 * or as previews.
 */
package app.animation.timeline

import ae.melvinor.ClipSource
import ae.melvinor.ResourceHolder
import ae.melvinor.ResourceManager
import android.graphics.Bitmap
import app.anim.PayloadProvider
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.Layer
import kotlin.jvm.JvmField
import kotlin.math.max
import kotlin.math.min

/**
 * 带有动画时长的动画轨道片段。
 */
class LayerClip(private val layer: Layer, private val resource: ResourceHolder) {
    /**
     * 开始时间
     */
    @JvmField
    var beginTime:Double = 0.0
    /**
     * 结束时间
     */
    @JvmField
    var endTime:Double = 0.0

    constructor(resource_:ResourceHolder, layer_:Layer , beginTime_:Double, endTime_: Double) :
            this(layer_, resource_) {
        this.beginTime = beginTime_
        this.endTime = endTime_
    }

    constructor(data:PayloadProvider, layer_: Layer, beginTime_: Double, endTime_: Double) :
            this(layer_,data.payload) {
        this.beginTime = beginTime_
        this.endTime = endTime_
    }

    constructor(data: Grabber, calviVo:ResourceManager, layer_: Layer,
                beginTime_: Double, endTime_: Double) :
            this(layer_,data.createSource(calviVo)) {
        this.beginTime = beginTime_
        this.endTime = endTime_
    }

    /**
     * Spans the full resource: begin 0, end equal to the resource duration.
     */
    constructor(resource_:ResourceHolder, layer_:Layer) : this(layer_, resource_) {
        beginTime = 0.0
        endTime = resource_.resource.getDuration()
    }

    /**
     * 克隆轨道片段.
     */
    fun cloneWithLayer(newlayer: Layer, cloneRes:Boolean) : LayerClip {
        // With cloneRes the clone gets its own copy of the holder; otherwise both clips share the
        // same holder object.
        val res = if (cloneRes) {
            resource.copy()
        }else {
            resource
        }
        // The full-span constructor sets default times, which the next two lines replace with this
        // clip's range.
        val clip = LayerClip(res, newlayer)
        clip.beginTime = beginTime
        clip.endTime = endTime
        return clip
    }

    fun getResWidth():Int = resource.resource.getOutWidth()
    fun getResHeight():Int = resource.resource.getOutHeight()

    /**
     * 时间段时长，这个时间可能不是动画真实的长度.
     */
    fun getDuration() = endTime - beginTime

    /**
     * 片段总的帧数.
     */
    fun getFrameCount(): Long {
        val frames =
            LottieComposition.frameCount(getDuration(), getFrameDuration())
        // A zero or negative count from frameCount is replaced with 1, so the result is never
        // below 1.
        if (frames > 0) {
            return frames
        }
        return 1
    }

    /**
     * 动画真实帧间隔，毫秒.
     */
    fun getFrameDuration(): Float {
        // Milliseconds per frame, e.g. 25 fps gives 40 ms; 0 is returned when the rate is not
        // positive.
        if (resource.resource.getSource().getRender().getFrameRate() > 0f) {
            return 1000/resource.resource.getSource().getRender().getFrameRate()
        }
        return 0f
    }

    /**
     * Truncates toward zero: at 40 ms per frame, 95 ms gives index 2. Without a known frame
     * duration every time maps to 0.
     */
    fun timeToFrameIndex(time:Double): Long{
        if (time == 0.0){
            return 0L;
        }
        val frameDuration = getFrameDuration();
        if (frameDuration > 0) {
            return (time / frameDuration).toLong()
        }
        return 0
    }

    /**
     * 动画真实长度.
     */
    fun getLayerLength(): Double = layer.getInPoint()

    /**
     * Moves forward by whole frames but never past endTime, e.g. 100 ms plus 2 frames of 40 ms
     * gives 180, or endTime if that is smaller.
     */
    fun nextTime(nextStep: Int, curTime: Double): Double {
        return min(curTime + nextStep * getFrameDuration(), endTime)
    }

    /**
     * Mirror of nextTime, clamped to beginTime.
     */
    fun prevTime(prevStep: Int, curTime: Double):Double{
        return max(beginTime, curTime - prevStep * getFrameDuration())
    }

    fun frameImage(time:Double): Bitmap? {
        return getTimeline().getFrame(true, time)
    }

    fun getTimeline(): ClipSource {
        return resource.resource.getSource()
    }

    fun getResource():ResourceHolder = resource

    /**
     * Index of the frame at beginTime, truncated the same way as timeToFrameIndex.
     */
    fun getBeginFrame() = timeToFrameIndex(beginTime)

    /**
     * Gives the start time of a frame: index 2 at 40 ms per frame gives 80 ms.
     */
    fun frameToTime(idx: Long): Double = (idx * getFrameDuration()).toDouble()

    /**
     * Unlike getFrameCount, this uses the whole resource duration rather than the clip range, and
     * it has no minimum of 1.
     */
    fun getTotalFrames() =
        LottieComposition.frameCount( getTotalTime(), getFrameDuration()).toInt()

    fun getTotalTime():Double = resource.resource.getDuration()

    fun isAnimated(): Boolean {
       // A still image has a single frame; a video or an animated image has more, and sound plays in time.
       val render = resource.resource.getSource().getRender()
       return render.getFrameCount2() > 1 || render.isPureAudio()
    }

    /**
     * The index is turned into a time first, so an index outside the clip still asks the holder
     * for that time.
     */
    fun frameBitmap( frameIdx:Long, maxwidth:Int, maxheight:Int)
        : Bitmap?{
        return bitmapAtTime( frameToTime(frameIdx), maxwidth, maxheight)
    }

    fun bitmapAtTime( time: Double, maxwidth: Int, maxheight: Int):Bitmap?{
        return resource.getBitmapAt(time, maxwidth,maxheight)
    }

    /**
     * Goes through the holder's preview path instead of getBitmapAt.
     */
    fun bitmapAtTimeScaled( time: Double, with: Int, height:Int): Bitmap?{
        return resource.getPreviewBitmap( time, with, height)
    }
    /**
     * Equality covers layer, holder and both times. Because beginTime and endTime are mutable and
     * feed hashCode, a clip should not be changed while it is stored in a hash-based collection.
     */
    override fun equals( other : Any?) : Boolean{
        if ( this === other ) return true
        if ( other !is LayerClip) return false

        val that:LayerClip = other
        if ( layer != that.layer ) return false
        if ( resource != that.resource ) return false

        return beginTime == that.beginTime && endTime == that.endTime
    }
    override fun hashCode() : Int{
        var result:Int = layer.hashCode()
        result = 31 * result + resource.hashCode()
        result = 31 * result + beginTime.hashCode()
        return 31 * result + endTime.hashCode()
    }
}
