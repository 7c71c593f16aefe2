/*
 * Declares a seekable audio byte source with a known length that must be prepared before reading
 * and released after use.
 */
package app.audio.effect

interface AudioDataSource {
    fun prepare()
    fun read(data: ByteArray, data_offset: Int, len: Int): Int
    fun getDataLength(): Long

    fun isEnded(): Boolean
    fun seekTo(time: Long): Boolean
    fun release()
}
