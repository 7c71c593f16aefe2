/*
 * Log tag used by SingleFileFastSerializeAEWorkPersist's info and error messages.
 */
package layout.ae.persist

internal const val FAST_SERIALIZE_TAG = "FastSerialize"
