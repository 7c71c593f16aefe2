/*
 * Per-frame state of two flags and a list of cache keys, compared by value so that equal fields
 * mean equal objects.
 */
package app.animation.timeline

import app.render.CacheKey2

class TextLayer2DDataPerFrame : CacheKey2() {
    var enabled = false
    var dirty = false
    var items = ArrayList<CacheKey2>()

    /**
     * The javaClass test makes a subclass instance never equal to this one; items are compared
     * element by element.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TextLayer2DDataPerFrame

        if (dirty != other.dirty) return false
        if (enabled != other.enabled) return false
        if (items != other.items) return false
        return true
    }

    override fun hashCode(): Int {
        var result = enabled.hashCode()
        result = 31 * result + dirty.hashCode()
        result = 31 * result + items.hashCode()
        return result
    }
}
