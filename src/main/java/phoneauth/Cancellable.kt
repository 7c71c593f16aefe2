/*
 * Single-method handle that request helpers return so callers can cancel them.
 */
package phoneauth

fun interface Cancellable {
    fun cancel()
}
