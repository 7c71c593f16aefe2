package app.async

/**
 * Something a long task polls to learn whether it should stop. An implementation gives
 * isCancelled; checkCancelled and isCancelRequested ask the same question by default.
 */
interface Cancelable {
    val isCancelled: Boolean

    fun checkCancelled(): Boolean = isCancelled

    val isCancelRequested: Boolean
        get() = checkCancelled()
}
