package app.render

import layout.animation.nodes.filament.PureReflectionTextureBinding

/**
 * Keeps reusable nodes keyed by an identifier and tracks which of them are pending disposal.
 */
internal class KeyedNodeCache<K : Any>(
    private val factory: (K) -> PureReflectionTextureBinding<K>,
) {
    private val nodes = mutableMapOf<K, PureReflectionTextureBinding<K>>()
    private val pendingKeys = mutableSetOf<K>()

    /** Disposes every cached node and clears internal bookkeeping. */
    fun disposeAll() {
        nodes.values.forEach(PureReflectionTextureBinding<K>::dispose)
        nodes.clear()
        pendingKeys.clear()
    }

    /** Disposes the pending nodes whose keys are in [keys] and drops those keys from the pending set. */
    fun disposeKeys(keys: Set<K>) {
        // Only keys that are both pending and requested are disposed; requested keys that are
        // still in use stay cached.
        val obsolete = pendingKeys.filter { it in keys }
        obsolete.toList().forEach { key ->
            nodes.remove(key)?.dispose()
        }
        // Every requested key leaves the pending set, including ones that were never pending.
        pendingKeys.removeAll(keys)
    }

    /** Returns the cached node associated with [key], if any. */
    fun get(key: K): PureReflectionTextureBinding<K>? = nodes[key]

    /** Returns the keys for which nodes exist in the cache. */
    fun getKeys(): Set<K> = nodes.keys.toSet()

    /** Returns the keys that are scheduled for disposal. */
    fun getPendingKeys(): Set<K> = pendingKeys.toSet()

    /**
     * Ensures nodes exist for all [keys], creating any that are missing, and marks every other
     * cached key as pending disposal.
     */
    fun prepare(keys: Set<K>) {
        // A key requested again is taken off the pending set, so a node marked earlier survives
        // and is reused instead of recreated.
        keys.forEach { key ->
            pendingKeys.remove(key)
            if (!nodes.containsKey(key)) {
                nodes[key] = factory(key)
            }
        }

        // Nodes are only marked here; they stay cached and usable until disposeKeys or disposeAll.
        nodes.keys.forEach { key ->
            if (!keys.contains(key)) {
                pendingKeys.add(key)
            }
        }
    }

    /** Returns a snapshot of the currently cached nodes. */
    fun getValues(): List<PureReflectionTextureBinding<K>> = nodes.values.toList()
}
