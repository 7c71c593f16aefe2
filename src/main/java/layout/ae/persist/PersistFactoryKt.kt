/*
 * Holds the log tag shared by PersistFactory's error and progress messages.
 */
package layout.ae.persist

internal const val PERSIST_FACTORY_TAG = "PersistFactory"
