/*
 * Groups an identity, a source, a duration in milliseconds and a generation value, with data-class
 * equality over all four.
 */
package app.render

data class ResolvedReflectionResource(
    val identity: Any,
    val source: Any,
    val durationMs: Double,
    val generation: Any
)
