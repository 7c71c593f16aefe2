package com.elrirel.videos

import android.media.MediaExtractor
import android.media.MediaFormat

/**
 * Tells which streams a media file holds: [NONE] (nothing playable, used like a still image),
 * [VIDEO] (video without sound), [VIDEO_AUDIO] or [AUDIO] (sound only).
 */
object MyVideoFormat {
    const val NONE = 0
    const val VIDEO = 1
    const val VIDEO_AUDIO = 2
    const val AUDIO = 3

    @JvmStatic
    fun detectFormat(path: String): Int {
        val extractor = MediaExtractor()
        var hasVideo = false
        var hasAudio = false
        try {
            extractor.setDataSource(path)
            for (i in 0 until extractor.trackCount) {
                val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/")) hasVideo = true
                if (mime.startsWith("audio/")) hasAudio = true
            }
        } catch (e: Exception) {
            return NONE
        } finally {
            extractor.release()
        }
        return when {
            hasVideo && hasAudio -> VIDEO_AUDIO
            hasVideo -> VIDEO
            hasAudio -> AUDIO
            else -> NONE
        }
    }
}
