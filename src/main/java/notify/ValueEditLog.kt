package notify

private const val TAG = "ValueEditor"

/**
 * Log tag of the value editor rows.
 */
fun tag(): String = TAG
