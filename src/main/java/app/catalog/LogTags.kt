package app.catalog

/**
 * Log tag of the resource search screens.
 */
object LogTags {
    val tag = "ResourceSearch"
}
