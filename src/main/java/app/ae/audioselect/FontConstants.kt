/*
 * Holds the log tag used when the font picker logs errors.
 */
package app.ae.audioselect

object FontConstants {
    const val TAG: String = "FontRes"
}
