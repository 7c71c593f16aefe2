package phoneauth

import java.security.SecureRandom

/**
 * The state strings of third-party sign-ins that were started and not yet answered. A state is
 * random and unguessable, so an answer can be matched to the sign-in that asked for it, and each
 * is consumed at most once.
 */
class PendingStateStore {
    fun generate(): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        val state = bytes.joinToString("") { "%02x".format(it) }
        synchronized(pending) { pending.add(state) }
        return state
    }

    fun remove(state: String) {
        synchronized(pending) { pending.remove(state) }
    }

    /** True the first time for a pending state; it is no longer pending afterwards. */
    fun consume(state: String): Boolean = synchronized(pending) { pending.remove(state) }

    companion object {
        private val random = SecureRandom()
        private val pending = HashSet<String>()

        @JvmStatic
        fun isPending(state: String?): Boolean = state != null && synchronized(pending) { pending.contains(state) }
    }
}
