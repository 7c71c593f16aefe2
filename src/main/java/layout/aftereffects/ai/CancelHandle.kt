/*
 * Functional interface with one cancel(), so a Kotlin lambda can implement it.
 */
package layout.aftereffects.ai

internal fun interface CancelHandle {
    fun cancel()
}
