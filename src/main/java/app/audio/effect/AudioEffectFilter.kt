/*
 * Declares an effect stage that is configured, fed PCM chunks, drained through takeOutput, sought,
 * flushed and released.
 */
package app.audio.effect

interface AudioEffectFilter {
    fun process(data: ByteArray, from: Int, count: Int)

    fun takeOutput(): ByteArray?

    fun seekTo(timems: Long)

    fun computeOutputSize(totalDuration: Long): Long

    fun flush()

    fun release()

    val name: String

    fun configure(totalTime: Long, sampleRate: Int, channelCount: Int)
}
