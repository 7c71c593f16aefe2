/*
 * Log tag used by the AppLogger calls of AudioClip.
 */
package ae.melvinor

val audioTag: String = "AEAudio"
