package app.publish

import app.catalog.UploadConstants

/**
 * Settings of a template upload: its log tag, the name of the rendered video, the size the video
 * is rendered at, the preview's frame rate, and how building and uploading share the progress.
 */
object AppConst {
    /** The preview animation holds at most this many frames, however long the work is. */
    private const val MAX_PREVIEW_FRAMES = 30

    /** Frame rate of the preview of a short work. */
    private const val PREVIEW_FPS = 2f

    fun getLogTag(): String = UploadConstants.uploadTag

    fun getVideoFileName(): String = "video.mp4"

    /** The rendered video fits inside a square of this side. */
    fun getPreviewSize(): Int = 720

    /** Building the video is the first half of the progress, uploading the second. */
    fun getBuildWeight(): Float = 0.5f

    fun getUploadWeight(): Float = 0.5f

    /**
     * Frames per second kept for the preview of a work lasting totalDuration ms: two, or fewer for
     * a long work so that the preview stays within MAX_PREVIEW_FRAMES frames.
     */
    fun calcPreviewFps(totalDuration: Double): Float {
        val seconds = totalDuration / 1000.0
        if (seconds * PREVIEW_FPS <= MAX_PREVIEW_FRAMES) return PREVIEW_FPS
        return (MAX_PREVIEW_FRAMES / seconds).toFloat()
    }
}
