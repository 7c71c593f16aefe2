/*
 * Orders texture cache entries by priority from highest to lowest; an entry whose value is not a
 * TextureEntry throws ClassCastException.
 */
package app.render2

private class ScoreDescendingComparator<T> : Comparator<Filament3DManager.CacheEntry<*, *>> {
    override fun compare(a: Filament3DManager.CacheEntry<*, *>, b: Filament3DManager.CacheEntry<*, *>): Int =
        compareValues(
            (b.value as Filament3DManager.TextureEntry).priority,
            (a.value as Filament3DManager.TextureEntry).priority
        )
}
