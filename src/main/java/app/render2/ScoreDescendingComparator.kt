package app.render2

/**
 * The arguments are swapped so higher priority sorts first. A holder whose value is not a
 * TextureEntry throws ClassCastException.
 */
private class ScoreDescendingComparator<T> : Comparator<Filament3DManager.Holder<*>> {
    override fun compare(a: Filament3DManager.Holder<*>, b: Filament3DManager.Holder<*>): Int =
        compareValues(
            (b.value as Filament3DManager.TextureEntry).priority,
            (a.value as Filament3DManager.TextureEntry).priority
        )
}
