/*
 * Wraps a PCM AudioDataSource and passes its bytes through an ordered list of AudioEffectFilter
 * stages, exposing the processed stream as another AudioDataSource. read pulls raw chunks, pushes
 * them through every stage and queues the results in outputBuffers; readOutput drains that queue.
 * When the source ends, flushEffects drains each stage's leftover output into the next stage.
 * prepare must run before reading so each stage is configured with the length its predecessor
 * produces; seekTo empties the queue and resets the flush flag.
 */
package app.audio

import app.audio.effect.AudioDataSource
import app.audio.effect.AudioEffectFilter
import app.audio.effect.PcmTimeUtils
import app.util2.AppLogger
import kotlin.math.min

class EffectChainDecoder(private val rawDecode: AudioDataSource,
                         private val effects: List<AudioEffectFilter>) : AudioDataSource {
    /**
     * FIFO of processed chunks; headOffset counts bytes already consumed from the first one.
     */
    private val outputBuffers = ArrayList<ByteArray>()
    private var headOffset = 0
    private var effectsFlushed = false
    /**
     * Memoized output length; seekTo does not reset it.
     */
    private var scaledTime: Long? = null

    /**
     * Each stage's computeOutputSize maps the previous length, so with no effects this is the raw
     * length.
     */
    override fun getDataLength(): Long {
        if (scaledTime != null) {
            return scaledTime!!
        }
        var srcSize = rawDecode.getDataLength()
        for (effect in effects) {
            srcSize = effect.computeOutputSize(srcSize)
        }
        scaledTime = srcSize
        AppLogger.error(AudioEffectsTag.tag, "src time:${rawDecode.getDataLength()},scaled time:$scaledTime")
        return srcSize
    }

    /**
     * Keeps reading while the source has data and fewer than len bytes are queued. For example,
     * with len 4096 and a first stage that buffers everything, available stays 0, so it reads
     * again. The result may be shorter than len, or 0.
     */
    override fun read(data: ByteArray, dataOffset: Int, len: Int): Int {
        while (true) {
            // A fresh array each pass lets pushInput queue it directly without copying.
            val localByte = ByteArray(len)
            val decodeF = rawDecode.read(localByte, 0, len)
            if (decodeF > 0) {
                pushInput(localByte, decodeF)
                if (rawDecode.isEnded()) {
                    flushEffects()
                } else {
                    if (availableBytes() < len) {
                        continue
                    }
                }
            } else if (!effectsFlushed) {
                flushEffects()
            }
            return readOutput(data, dataOffset, len)
        }
    }

    /**
     * Fully consumed buffers are removed only after the loop, because the list cannot change while
     * it is iterated. For example, buffers of 3000 and 3000 with len 4096 drop the first and leave
     * headOffset at 1096 in the second.
     */
    private fun readOutput(data: ByteArray, dataOffset: Int, len: Int): Int {
        var totalRead = 0
        var removedBuffers: ArrayList<ByteArray>? = null
        for (buf in outputBuffers) {
            val pending = buf.size - headOffset
            val toRead = min(len - totalRead, pending)
            System.arraycopy(buf, headOffset, data, dataOffset + totalRead, toRead)
            totalRead += toRead
            headOffset += toRead
            if (headOffset >= buf.size) {
                if (removedBuffers == null) {
                    removedBuffers = ArrayList()
                }
                removedBuffers.add(buf)
                headOffset = 0
            }
            if (totalRead == len) {
                break
            }
        }
        if (removedBuffers != null) {
            for (buf in removedBuffers) {
                outputBuffers.remove(buf)
            }
        }
        return totalRead
    }

    /**
     * Stage i is flushed and drained into stage i + 1 before that stage flushes, so tail data
     * passes through every later stage.
     */
    private fun flushEffects() {
        effectsFlushed = true
        for (i in effects.indices) {
            val effect = effects[i]
            effect.flush()
            val nextEffect = if (i + 1 < effects.size) effects[i + 1] else null
            while (true) {
                val output = effect.takeOutput()
                if (output == null || output.isEmpty()) {
                    break
                }
                if (nextEffect != null) {
                    nextEffect.process(output, 0, output.size)
                } else {
                    outputBuffers.add(output)
                }
            }
        }
    }

    private fun availableBytes(): Int {
        var total = 0
        for (buf in outputBuffers) {
            total += buf.size
        }
        return total - headOffset
    }

    /**
     * Only the first stage's output is collected. Each later stage is fed by runEffect; if one
     * yields nothing, the chain stops and nothing is queued for this chunk.
     */
    private fun pushInput(data: ByteArray, length: Int) {
        if (effects.size > 0) {
            val first = effects.first()
            first.process(data, 0, length)
            val outputs = ArrayList<ByteArray>()
            while (true) {
                val output = first.takeOutput()
                if (output == null || output.isEmpty()) {
                    break
                }
                outputs.add(output)
            }
            if (outputs.size > 0) {
                for (i in 1..<effects.size) {
                    val effect = effects[i]
                    runEffect(outputs, effect)
                    if (outputs.size < 1) {
                        AppLogger.error(AudioEffectsTag.tag , "need more data for effect:$i,name:${effect.name}")
                        break
                    }
                }
                outputBuffers.addAll(outputs)
            }
            return
        }
        // Without effects, raw bytes are queued as they are, copied only when the read filled part
        // of the array.
        if (length == data.size) {
            outputBuffers.add(data)
        } else if (length > 0) {
            val trimmed = data.copyOfRange(0, length)
            outputBuffers.add(trimmed)
        }
    }

    /**
     * The list is reused in place: all chunks are fed in, then it is refilled with the stage's
     * output.
     */
    fun runEffect(inputAndOutputs: ArrayList<ByteArray>, effect: AudioEffectFilter) {
        for (remainderData in inputAndOutputs) {
            effect.process(remainderData, 0, remainderData.size)
        }
        inputAndOutputs.clear()
        while (true) {
            val stepData = effect.takeOutput()
            if (stepData == null) {
                break
            }
            inputAndOutputs.add(stepData)
        }
    }

    /**
     * A source that has ended still counts as unfinished while any output is queued.
     */
    override fun isEnded(): Boolean {
        return outputBuffers.size < 1 && rawDecode.isEnded()
    }

    override fun prepare() {
        rawDecode.prepare()
        var inputSize = rawDecode.getDataLength()
        for (effect in effects) {
            // Each stage is configured with its predecessor's output size, the PcmTimeUtils sample
            // rate and the fixed value 2.
            effect.configure(inputSize, PcmTimeUtils.getSampleRate(), 2)
            inputSize = effect.computeOutputSize(inputSize)
        }
    }

    override fun release() {
        rawDecode.release()
        for (effect in effects) {
            effect.release()
        }
    }

    /**
     * Queued output belongs to the old position and is discarded. It returns true whatever
     * rawDecode.seekTo reports.
     */
    override fun seekTo(time: Long): Boolean {
        rawDecode.seekTo(time)
        for (effect in effects) {
            effect.seekTo(time)
        }
        outputBuffers.clear()
        headOffset = 0
        effectsFlushed = false
        return true
    }
}
