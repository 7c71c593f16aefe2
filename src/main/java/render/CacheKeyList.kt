package render

import app.render.CacheKey2

/**
 * A cache key made of other keys and named values. Two lists are equal when they hold equal keys
 * in the same order and equal named values, so a stage built from the same inputs keeps its cache.
 */
class CacheKeyList : CacheKey2() {
    private val keys = ArrayList<CacheKey2?>()
    private val values = LinkedHashMap<String, Any?>()

    fun add(key: CacheKey2?) {
        keys.add(key)
    }

    fun put(name: String, value: Any?) {
        values[name] = value
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CacheKeyList) return false
        return keys == other.keys && values == other.values
    }

    override fun hashCode(): Int {
        return 31 * keys.hashCode() + values.hashCode()
    }
}
