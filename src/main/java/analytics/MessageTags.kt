/*
 * Holds the shared log tag that EventBus passes to AppLogger.error.
 */
package analytics

object MessageTags {
    val tag = "MesageP"
}
