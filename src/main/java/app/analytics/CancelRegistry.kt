package app.analytics

import java.util.IdentityHashMap

/**
 * Keeps cancel callbacks for in-flight calls, keyed by identity. Advancing the generation runs and
 * drops every pending callback; calls are only created while the expected generation is current.
 */
class CancelRegistry {
    /**
     * Callbacks run while the lock is held, so a cancel callback must not wait on another thread
     * that needs this registry.
     */
    private val lock = Any()
    private var generationCounter = 0L
    private var clearedGenerationValue = 0L
    private val pendingCancels = IdentityHashMap<Any, () -> Unit>()

    val generation: Long get() = synchronized(lock) { generationCounter }
    val clearedGeneration: Long get() = synchronized(lock) { clearedGenerationValue }

    fun advanceGeneration(clearAll: Boolean): Long = synchronized(lock) {
        generationCounter += 1
        // clearedGeneration records the last advance that cleared everything.
        if (clearAll) clearedGenerationValue = generationCounter
        val toCancel = pendingCancels.values.toList()
        pendingCancels.clear()
        // Each cancel is isolated so one throwing callback does not stop the rest.
        toCancel.forEach { runCatching { it() } }
        generationCounter
    }

    fun isCurrent(expected: Long): Boolean = synchronized(lock) { expected == generationCounter }

    /**
     * [permitted] is checked in the same critical section that creates the call.
     */
    fun <T : Any> register(
        expected: Long,
        permitted: () -> Boolean,
        create: () -> T,
        cancel: (T) -> Unit,
    ): T? = synchronized(lock) {
        // Checking the generation and creating the call under one lock means a call can never slip
        // in after an advance and miss its cancel.
        if (expected != generationCounter || !permitted()) return null
        val call = create()
        pendingCancels[call] = { cancel(call) }
        call
    }

    fun unregister(call: Any) {
        synchronized(lock) { pendingCancels.remove(call) }
    }
}
