/*
 * Adapts an AudioDataSource to a ByteRangeReader. setRange shifts a time window back by the layer
 * length, clamps it, seeks the source and converts the window to bytes, and read stops at the
 * window's end.
 */
package app.audio.effect

import app.anim.ByteRangeReader
import app.animation.timeline.LayerClip

class EffectAudioReader(val audioData: AudioDataSource, resourceData: LayerClip) :
    ByteRangeReader {
    var bytesRead: Long = 0
    var startByte: Long = 0
    var endByte: Long = 0
    var durationMs = resourceData.getLayerLength()

    init {
        audioData.prepare()
    }

    override fun setRange(fromTime: Long, endTime: Long) {
        var endTime = endTime
        // Example: with a layer length of 1000 ms, setRange(1500, 3000) gives a start of 500 ms
        // and an end of 2000 ms, so bytesRead becomes 88200 and endByte becomes 352800.
        startByte = (fromTime - durationMs).toLong()

        if (startByte < 0) {
            startByte = 0
        }

        endTime = (endTime - durationMs).toLong()
        if (endTime < 0) {
            endTime = 0
        } else if (endTime > audioData.getDataLength()) {
            endTime = audioData.getDataLength()
        }
        //保证endByte不小于startByte
        if (endTime < startByte) {
            endTime = startByte
        }
        audioData.seekTo(startByte)
        this.bytesRead = PcmTimeUtils.durationMsToBytes(startByte)
        this.endByte = PcmTimeUtils.durationMsToBytes(endTime)
    }

    override fun read(data: ByteArray, offset: Int, count: Int): Int {
        var count = count
        // The request is capped at the bytes left in the window, so at the window's end count is 0
        // and no more data is returned.
        count = Math.min((endByte - bytesRead).toInt(), count)
        val datalen = audioData.read(data, offset, count)
        if (datalen <= 0) {
            return datalen
        }
        bytesRead += datalen.toLong()
        return datalen
    }
}
