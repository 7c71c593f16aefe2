/*
 * Multiplies each 16-bit PCM sample by a fixed gain and queues each processed chunk for first-in,
 * first-out retrieval through takeOutput. Seeking or reconfiguring discards queued chunks, and
 * output duration equals input duration.
 */
package audio.effects

import app.audio.effect.AudioEffectFilter
import app.audio2.PcmSource
import app.util2.AppLogger

class AmplifyProcessor(var rate : Float,override val name : String) : AudioEffectFilter{

    override fun seekTo(timeMs: Long) {
        samples.clear()
    }

    override fun release() {

    }

    override fun configure(totalTime: Long, samplerate: Int, channelCount: Int) {
        samples.clear()
        AppLogger.error("amplify","rate:${rate}")
    }

    override fun flush() {

    }

    override fun takeOutput(): ByteArray? {
        if(samples.size > 0){
            return samples.removeAt(0)
        }
        return null
    }

    /**
     * Unbounded queue; the caller must drain it through takeOutput.
     */
    val samples = ArrayList<ByteArray>()
    override fun process(data: ByteArray, offset: Int, len: Int) {
        // 16bit pcm
        val shorts = PcmSource.bytesToShorts(data,offset,len)
        for(i in shorts.indices){
            var amplified = shorts[i] * rate
            // Clamps with asymmetric bounds: with rate 2, 20000 becomes 32757 and -20000 becomes
            // -32758, while results between -32768 and -32758 pass unchanged.
            if(amplified > Short.MAX_VALUE - 10f){
                amplified = Short.MAX_VALUE - 10f
            }else if(amplified < Short.MIN_VALUE.toFloat()){
                amplified = Short.MIN_VALUE + 10f
            }
            shorts[i] = amplified.toInt().toShort()
        }
        //直接把数据输出
        val out = PcmSource.shortsToBytes(shorts, 0, shorts.size)
        samples.add(out)
    }

    override fun computeOutputSize(totalDuration: Long): Long {
        return totalDuration
    }
}
