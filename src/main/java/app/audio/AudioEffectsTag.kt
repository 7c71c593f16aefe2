/*
 * Holds the log tag shared by the audio effect chain.
 */
package app.audio

object AudioEffectsTag {val tag = "AudioEffects"}
