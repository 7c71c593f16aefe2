/*
 * Holds one app-wide constant, the application name string "AEEffect".
 */
package app.ae.audioselect

object AEConstants {
    val appName: String = "AEEffect"
}
