/*
 * Pairs an optional asset path with a generation number as a value.
 */
package app.render

data class GlbAssetSource(
    val path: String?,
    val generation: Long
)
