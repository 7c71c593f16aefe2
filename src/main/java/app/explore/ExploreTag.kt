/*
 * Holds the log tag that the explore screen passes to AppLogger.
 */
package app.explore

object ExploreTag {
    const val tag: String = "ExploreFragment"
}
