/*
 * Single-method callback for reporting an error; the exception may be null.
 */
package callback

interface ErrorCallback {
    fun onError(ex: Exception?)
}
