/*
 * Holds the log tag that ImageSegmentation passes to AppLogger.error.
 */
package app.ixbetix

object SegmentationTag {

    const val tag : String = "ImageSegmentation"

}
