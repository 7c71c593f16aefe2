/*
 * Caches a list of results with its bounds and refresh time.
 */
package layout.ae.goods.modes

import java.io.Serializable

/**
 * Cache structure for resource ids
 */
class ResIdsListCacheItem2<T> : Serializable {
    var from: Int = 0
    var end: Int = 0
    var res: ArrayList<T> = ArrayList()
    // refresh datetime
    var refreshDate: Long = 0

    var stamp: Long = 0

    /**
     * Empty results always need a refresh; otherwise true once maxTime ms (default 900000, fifteen
     * minutes) have passed since refreshDate.
     */
    fun needRefresh(maxTime: Int = 15 * 60 * 1000): Boolean {
        if (res.size < 1)
            return true
        val now = System.currentTimeMillis()
        return (now - refreshDate) >= maxTime
    }
}
