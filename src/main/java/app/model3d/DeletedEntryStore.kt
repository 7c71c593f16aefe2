package app.model3d

import android.content.Context

/**
 * Ids of generated models the user deleted from the list, kept per account so a later listing
 * from the server does not bring them back.
 */
class DeletedEntryStore(context: Context, private val account: String) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val key: String get() = KEY_PREFIX + account

    private fun ids(): Set<String> = prefs.getStringSet(key, emptySet()) ?: emptySet()

    operator fun contains(orderId: String): Boolean = orderId in ids()

    fun markDeleted(orderId: String) {
        prefs.edit().putStringSet(key, HashSet(ids()).apply { add(orderId) }).commit()
    }

    fun unmarkDeleted(orderId: String) {
        val current = ids()
        if (orderId in current) {
            prefs.edit().putStringSet(key, HashSet(current).apply { remove(orderId) }).commit()
        }
    }

    companion object {
        private const val PREFS_NAME = "model3d_deleted_orders"
        private const val KEY_PREFIX = "deleted:"
    }
}
