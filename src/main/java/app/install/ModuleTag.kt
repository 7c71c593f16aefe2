/*
 * Holds the single log tag that the install handlers pass to AppLogger.
 */
package app.install

object ModuleTag {
    const val TAG = "ZHModule"
}
