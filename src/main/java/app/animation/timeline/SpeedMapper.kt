/*
 * Maps times between a source timeline and a speed-adjusted playback timeline. The source range is
 * cut into chunks of SEGMENT_FACTOR sample steps, and each chunk gets one average speed from the
 * input curve. Neighbouring chunks with equal speed merge into one Segment, and each segment's
 * mapped start chains from the previous segment's mapped end. mappedToTime and timeToMapped walk
 * the segments and sum the progress of each one, after rebuilding if the input range changed. The
 * public methods are synchronized because any of them may clear and refill the segment list.
 */
package app.animation.timeline

import app.animation.animatable.FloatAnimatable
import app.util2.AppLogger
import com.airbnb.lottie.model.layer.Layer
import kotlin.math.min

/**
 * 在AE模板中，将时间值按照指定规则拉伸和压缩。
 * 例如倍速播放。
 */
class SpeedMapper(private val input: TimeCurve) {
    /**
     * Source time from begin to end played at averageSpeed. Its mapped length is the source length
     * divided by the speed, e.g. 0..120 at speed 2 lasts 60.
     */
    class Segment(
        val begin: Double, //local value
        var end: Double, //local value
        val averageSpeed: Double,
        val prev: Segment?,
        var last: Boolean //whether this is last segment of layer
    ){
        /**
         * The first segment starts its mapped timeline at its own begin, so mapped and source
         * times share one origin.
         */
        val startMapped: Double = prev?.endMapped?:begin

        var endMapped:Double
        init {
            endMapped = startMapped + mappedLength
        }

        val mappedLength: Double
            get() {

                return (end - begin) / averageSpeed
            }

        //extend the segment's end value companied with refresh the endMapped value
        fun extendEnd(newend:Double) {
            // Only the newest segment is ever extended, so no later segment's startMapped can go
            // stale.
            if (newend == end) return ;
            end = newend;
            endMapped = startMapped + mappedLength
        }

        /**
         * 该段落按照原速播放的视频中起始时间属于哪一时间长度
         */
        fun getProgressAt( source:Double): Double{
            // Past end, a segment that is not last counts only its full length, while the last one
            // keeps going: 0..120 at speed 2 with source 200 gives 60, or 100 if last.
            val d:Double = if (!last && source >= end) {
                end - begin
            }else {
                source - begin
            }
            return d/averageSpeed
        }

        fun getMappedProgress(mappedtime:Double):Double {
            // Converts the other way, in source units: the source length covered up to mappedtime,
            // capped at the full segment unless this is the last segment.
            if (mappedtime <= startMapped) return 0.0
            val d = if (last || mappedtime < endMapped) {
                mappedtime - startMapped
            } else {
                endMapped - startMapped
            }
            return d * averageSpeed
        }
    }


    constructor(layer: Layer, speed: FloatAnimatable) : this(
        LayerTimeSource(
            layer,
            speed
        )
    )


    private val segments:ArrayList<Segment> = ArrayList<Segment>()



    /**
     * Source range behind the current segments. The starting value of -1 makes the first mapping
     * call normally trigger a build.
     */
    private var lastStart:Double = -1.0
    private var lastEnd:Double = -1.0

    /**
     * rebuild the mapped segments when the source range is changed
     */
    private fun refreshIfChanged(){
        val newStart = input.endTime
        val newEnd = input.startTime
        // Only the range is compared, so a change in the speed values alone is not seen here;
        // forceRebuild covers that case.
        if (lastStart == newStart && lastEnd == newEnd) return
        lastStart = newStart
        lastEnd = newEnd
        buildSegments()
    }

    @Synchronized
    fun forceRebuild(){
        lastStart = input.endTime
        lastEnd = input.startTime
        buildSegments()
    }

    /**
     * 将从0~layer in frame的时间，映射到倍速后的播放时间.
     */
    @Synchronized
    fun mappedToTime(mappedtime:Double):Double{
        refreshIfChanged()
        // With no segments, or a time at or before the start, the time maps to itself.
        if (segments.size < 1 || mappedtime <= segments[0].startMapped){
            return mappedtime
        }
        var timepast = 0.0
        // Example: segments 0..120 at speed 2 (mapped 0..60) and 120..240 at speed 1 (mapped
        // 60..180), start 0. Mapped time 90 gives 120 + 30 = 150.
        for ((_,s0) in segments.withIndex()){
            if (s0.startMapped >= mappedtime){
                break
            }
            timepast += s0.getMappedProgress(mappedtime)
        }
        return lastStart + timepast
    }

    /**
     * 将时间转换为映射时间.
     */
    @Synchronized
    fun timeToMapped( source: Double):Double {
        refreshIfChanged()
        if (segments.size < 1 || source <= segments[0].begin){
            return source
        }
        var timepast = 0.0
        val beginvalue = segments[0].begin
        // Same example in reverse: source 150 gives 60 + 30 = 90. segments[0].begin equals
        // lastStart, so both directions add the same offset.
        for ((_,s0) in segments.withIndex()){
            if (s0.begin >= source){
                break
            }
            timepast += s0.getProgressAt(source)
        }
        return beginvalue + timepast
    }

    private fun buildSegments() {
        val startMillis = System.currentTimeMillis()
        // A chunk is SEGMENT_FACTOR sample steps long. input.scale must be positive, or the loop
        // below never advances.
        val seglen = SEGMENT_FACTOR * input.scale
        segments.clear()
        var lastEnd0 = lastStart
        var prev: Segment? = null
        // Spans under 120000 average several samples per chunk via averageMap; longer spans take
        // one sample per chunk via mapLinear.
        val linear = lastEnd - lastStart < 120000.0
        while (lastEnd0 < lastEnd ){
            val nextSegmentEnd = min(lastEnd0 + seglen, lastEnd)
            val averSpeed0: Double = if (linear) {
                averageMap( lastEnd0, nextSegmentEnd)
            }else{
                mapLinear(lastEnd0, nextSegmentEnd)
            }
            // Averages must be exactly equal to merge: constant-speed chunks 0..120, 120..240 and
            // 240..300 become one segment 0..300.
            val segment = if (null != prev && prev.averageSpeed == averSpeed0) {
                prev.extendEnd(nextSegmentEnd)
                prev
            }else {
                segments.add( Segment(lastEnd0, nextSegmentEnd, averSpeed0, prev,false) )
                segments.last()
            }
            prev = segment
            lastEnd0 = nextSegmentEnd
        }
        // A range whose start is at or past its end yields no chunks, and mapping then returns
        // times unchanged.
        if (segments.size < 1){
            AppLogger.error(tag, "segment list is empty");
            return ;
        }
        // Marking the final segment lets both progress functions extrapolate beyond the range end.
        segments.last().last = true;
        AppLogger.error(tag, "build segment total consumed:${System.currentTimeMillis() - startMillis} ms")
    }

    private fun mapLinear( from: Double, end1:Double):Double {
        return input.valueAt( from).toDouble()
    }


    /**
     * 在区间内按固定步长采样，求平均速度。
     */
    private fun averageMap( from: Double, end1: Double):Double{
        val c:Float = input.scale
        var averSpeed:Double = 0.0
        var cnt:Int = 0
        var from0 = from
        // The do-while takes at least one sample, so cnt is never 0. With scale 40, a 0..120 chunk
        // samples 0, 40 and 80.
        do {
            averSpeed += input.valueAt( from0).toDouble()
            ++cnt
            from0 += c
        }while (from0 < end1)
        return averSpeed/cnt
    }

    companion object{
        const val SEGMENT_FACTOR:Int = 3
    }
}
