/*
 * Holds the log tag that Scene3DMenuController passes to AppLogger.
 */
package app.camera

object Scene3DConstants {
    val TAG = "3DScene"
}
