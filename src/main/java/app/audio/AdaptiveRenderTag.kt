/*
 * Holds the log tag used by the adaptive frame rendering code.
 */
package app.audio

object AdaptiveRenderTag {
    const val tag = "AdaptiveRenderPic"
}
