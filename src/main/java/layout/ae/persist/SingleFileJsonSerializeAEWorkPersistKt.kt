/*
 * Log tag for SingleFileJsonSerializeAEWorkPersist's messages.
 */
package layout.ae.persist

internal const val JSON_SERIALIZE_TAG = "FastSerialize"
