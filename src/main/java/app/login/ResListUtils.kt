/*
 * Holds the shared log tag and small list helpers. subList copies a clamped range of a list. The
 * category helpers split a comma-separated string, using either "," or "、", into CatagoryItem
 * objects. matchCategories also pairs each name with its id.
 */
package app.login

import com.elrirel.data.CatagoryItem
import kotlin.math.min

object ResListUtils {
    val TAG = "ResourceCacheBase"

    fun getTag():String{
        return TAG
    }

    fun <T> subList(resList: List<T>?, relfrom: Int, relcount: Int): ArrayList<T> {
        val list = ArrayList<T>()
        if (resList != null) {
            // The end is clamped to the list size. For example, with size 25, relfrom 10 and
            // relcount 20, items 10 to 24 are copied. relfrom must not be negative.
            for (i in relfrom until min(relcount + relfrom, resList.size)) {
                list.add(resList[i])
            }
        }
        return list
    }

    // category split functions
    fun splitCategories(str: String): ArrayList<CatagoryItem> {
        val strs = str.split(",", "、")
        val catas = ArrayList<CatagoryItem>()
        for (catatitle in strs) {
            // Blank pieces are skipped, but kept titles are stored untrimmed.
            if (catatitle.trim().length < 1) continue
            catas.add(CatagoryItem(catatitle))
        }
        return catas
    }

    fun matchCategories(cataIds: String, str: String): ArrayList<CatagoryItem> {
        val strs = str.split(",", "、")
        val catas = ArrayList<CatagoryItem>()
        val ids = cataIds.split(",", "、")
        // The counts are compared before blanks are skipped, so both strings must split into the
        // same number of pieces, or the call throws.
        if (strs.size != ids.size) {
            throw IllegalStateException("name:$str,cataids:$cataIds,not match")
        }
        var i = 0
        for (catatitle in strs) {
            if (catatitle.trim().length < 1) continue
            catas.add(CatagoryItem(ids[i].trim(), catatitle))
            i++
        }
        return catas
    }
}
