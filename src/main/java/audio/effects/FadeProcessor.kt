/*
 * Applies a linear fade-in or fade-out to a stream of 16-bit PCM chunks and queues each result for
 * takeOutput. configure must run first: it sizes the fade in samples from the shorter of the clip
 * and fade durations and, for a fade-out, finds the sample where the fade starts. Each process
 * call advances position by half its byte count, and seekTo moves position and drops queued
 * output.
 */
package audio.effects

import app.audio.effect.AudioEffectFilter
import app.audio.effect.PcmTimeUtils
import app.audio2.PcmSource
import app.util2.AppLogger

// 对 16bit pcm 做淡入或淡出处理
class FadeProcessor(val fadeIn : Boolean,val duration : Long,override val name : String) : AudioEffectFilter {



    var trimDuration = 0L
    var totalLength = 0
    var fadeLength = 0L
    var position = 0L
    var fadeOutFrom = 0L
    override fun configure(totalTime: Long, samplerate: Int, channelCount: Int) {
        position = 0
        outputs.clear()
        // A fade longer than the clip is cut to fit it: totalTime 3000 with duration 5000 fades
        // the whole 3000 ms.
        trimDuration = kotlin.math.min(totalTime,duration)
        totalLength = totalTime.toInt()

        fadeLength = PcmTimeUtils.durationMsToSampleCount(trimDuration)

        if(!fadeIn){
            // A fade-out begins trimDuration before the end: totalTime 10000 and duration 2000
            // start it at the sample count for 8000 ms.
            fadeOutFrom = PcmTimeUtils.durationMsToSampleCount(totalTime-trimDuration)

        }
        AppLogger.error("fade","fadeIn:$fadeIn,fadeOutFrom:${fadeOutFrom},trimduration:${trimDuration}")
    }

    override fun flush() {
    }

    override fun release() {
    }

    val outputs = ArrayList<ByteArray>()
    override fun takeOutput(): ByteArray? {
        if(outputs.size > 0){
            return outputs.removeAt(0)
        }
        return null
    }
    override fun seekTo(timeMs: Long) {
        position = PcmTimeUtils.durationMsToSampleCount(timeMs)
        outputs.clear()
    }
    override fun process(data: ByteArray, offset: Int, len: Int) {
        // 16bit pcm
        //fadein的时候，
        if(fadeIn){
            if(position < fadeLength){
                //如果fadein回合剩余还有音频，对该音频做处理
                // 先复制出来一个byte[]，拷贝范围是[offset,offset+len]
                val shorts = PcmSource.bytesToShorts(data,offset,len)
                var sample = 0
                while(sample < shorts.size){
                    // Gain rises linearly from 0: with fadeLength 1000 and position 500, the
                    // chunk's first sample is scaled by 0.5.
                    var rate = (position+sample).toFloat()/fadeLength
                    if(rate > 1f){
                        AppLogger.error("fade","rate :$rate,curretn sample:$position,total:$fadeLength")
                        rate = 1f
                    }
                    shorts[sample] = (shorts[sample]*rate).toInt().toShort()
                    // Samples after the fade end in this chunk keep their original value.
                    if(position+sample.toLong()>=fadeLength)break
                    sample++
                }

                //直接把数据输出
                val newdata = PcmSource.shortsToBytes(shorts, 0, shorts.size)
                outputs.add(newdata)
            }else{
                //如果是整个数据，直接输出，不需要copy数据
                if(offset == 0 && len == data.size){
                    // The caller's array is queued itself, not a copy.
                    outputs.add(data)
                }else{
                    val newdata = data.copyOfRange(offset, offset + len)
                    outputs.add(newdata)
                }
            }
            //position 以采样数为单位
            position += len.toLong()/2
        }else{
            //fadeout的时候 position < fadeOutFrom，则正常读取就可以，后面则开始减弱
            if(fadeLength>0 && (fadeOutFrom<=position || fadeOutFrom<=position+len/2)){
                val shorts = PcmSource.bytesToShorts(data,offset,len)
                val from = if(fadeOutFrom > position){
                    (fadeOutFrom-position).toInt()
                }else{
                    0
                }
                for(i in from until shorts.size){
                    // Gain falls from 1 at fadeOutFrom: with fadeLength 1000, a sample 250 past it
                    // is scaled by 0.75.
                    val rate = 1f-(position+i-fadeOutFrom).toFloat()/fadeLength
                    shorts[i] = (shorts[i]*rate).toInt().toShort()
                }
                //直接把数据输出
                val newdata = PcmSource.shortsToBytes(shorts, 0, shorts.size)
                outputs.add(newdata)
                position+=len/2
            }else{
                if(offset == 0 && len == data.size){
                    outputs.add(data)
                }else{
                    val newdata = data.copyOfRange(offset, offset + len)
                    outputs.add(newdata)
                }
                position+=len/2
            }
        }
    }

    override fun computeOutputSize(totalDuration: Long): Long {
        return totalDuration
    }


}
