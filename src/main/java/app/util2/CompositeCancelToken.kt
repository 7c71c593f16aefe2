/*
 * Counts as cancelled once any wrapped token has a cancel request; an empty list never does.
 */
package app.util2

import app.async.Cancelable

class CompositeCancelToken(val cancelToken: List<Cancelable>) : Cancelable {
    override val isCancelRequested: Boolean
        get() = isCancelled

    override val isCancelled: Boolean
        get() = cancelToken.firstOrNull { it.isCancelRequested } != null
}
