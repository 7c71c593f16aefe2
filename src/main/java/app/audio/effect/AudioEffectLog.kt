/*
 * Holds the single log tag shared by the audio effect classes.
 */
package app.audio.effect

object AudioEffectLog {
    val TAG: String = "AudioEffectProcess"
}
