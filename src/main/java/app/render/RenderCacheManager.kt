package app.render

/**
 * Keeps one holder per key; keys that drop out are only marked stale and are disposed later by
 * releaseStale.
 */
internal class RenderCacheManager(val factory: (GlbMaterialKey) -> LightKeyHolder) {
    val entries = LinkedHashMap<GlbMaterialKey, LightKeyHolder>()
    val stale = LinkedHashSet<GlbMaterialKey>()

    /**
     * A key that comes back before release is taken out of stale, so its holder is reused instead
     * of rebuilt.
     */
    fun retainKeys(keys: Set<GlbMaterialKey>) {
        keys.forEach { key ->
            stale.remove(key)
            entries.getOrPut(key) { factory(key) }
        }
        entries.keys.forEach { key -> if (key !in keys) stale += key }
    }

    fun values(): List<LightKeyHolder> = entries.values.toList()

    fun staleKeys(): Set<GlbMaterialKey> = stale.toSet()

    fun getEntry(key: GlbMaterialKey): LightKeyHolder? = entries[key]

    fun releaseStale() {
        // Iterates over a copy, and removing an entry disposes its holder.
        stale.toList().forEach { entries.remove(it)?.dispose() }
        stale.clear()
    }

    fun clearAll() {
        entries.values.forEach(LightKeyHolder::dispose)
        entries.clear()
        stale.clear()
    }
}
