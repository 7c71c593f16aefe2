/*
 * Serializable pair of ints, from and end, compared by value; nothing requires from to be at most
 * end.
 */
package layout.ae.filters

import java.io.Serializable

open class IntValueRange(
    var from: Int = 0
    , var end: Int = 0)
    : Serializable {
    /**
     * For example, from 1 and end 2 hash to 31 * 1 + 2 = 33.
     */
    override fun hashCode(): Int {
        var result = from
        result = 31 * result + end
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IntValueRange) return false

        if (from != other.from) return false
        if (end != other.end) return false

        return true
    }

}
