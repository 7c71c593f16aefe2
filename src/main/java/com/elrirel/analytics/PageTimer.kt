/*
 * Times page operations under string keys. Each key keeps a stack of start records, and take pops
 * the most recent one to produce a Visit, so nested starts on the same key end in reverse order.
 * All methods synchronize on the instance.
 */
package com.elrirel.analytics

internal class PageTimer(private val clock: () -> Long) {
    private data class Start(val page: String, val operation: String, val time: Long)

    private val entries = mutableMapOf<String, MutableList<Start>>()

    @Synchronized fun clear() {
        entries.clear()
    }

    @Synchronized fun start(key: String, page: String, operation: String) {
        entries.getOrPut(key) { mutableListOf() }.add(Start(page, operation, clock()))
    }

    @Synchronized fun take(key: String): Visit? {
        val stack = entries[key] ?: return null
        // An empty list is removed at once below, so a stored list always has an entry to pop.
        val entry = stack.removeAt(stack.lastIndex)
        if (stack.isEmpty()) entries.remove(key)
        // The duration is clamped to between 0 and one day, so a clock that goes backwards gives
        // 0.
        return Visit(entry.page, entry.operation, (clock() - entry.time).coerceIn(0L, 86_400_000L))
    }

    data class Visit(val page: String, val operation: String, val durationMs: Long)
}
