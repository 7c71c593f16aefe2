/*
 * Declares a PCM provider with a duration that can be prepared, sought, queried for bytes at a
 * given time and released.
 */
package app.audio.effect

interface PcmSource {
    val durationMs: Long
    fun prepare()
    fun release()
    fun seekTo(timestamp: Long)
    fun getPcmAtDuration(duration_ms: Long): ByteArray?
}
