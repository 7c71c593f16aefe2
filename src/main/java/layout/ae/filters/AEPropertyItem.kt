/*
 * Serializable base property that holds an index and a list of (language code, display name)
 * pairs, and picks a display name for a given language.
 */
package layout.ae.filters

import app.ui.language.LanguageUtils
import java.io.Serializable

open class AEPropertyItem(
    var index: Int = 0
    , var lang2name: MutableList<Pair<String, String>> = ArrayList<Pair<String, String>>()
)
    : Serializable {

    /**
     * Tries an exact code match first, then any Chinese entry when lang is Chinese, then the first
     * English entry. It returns an empty string when none match, and the first matching pair in
     * list order wins.
     */
    fun getShowName(lang:String): String {
        var res = ""
        //first 查找语言完全匹配的。 eg zh_Hans_CN
        var filter = lang2name.find { it.first == lang }
        if (filter != null) {
            res = filter.second
            return res
        }

        //second 查找语言部分匹配。 eg 简体都匹配
        if (LanguageUtils.isChineseCode(lang)) {
            filter = lang2name.find { LanguageUtils.isChineseCode(it.first) }
            if (filter != null) {
                res = filter.second
                return res
            }
        }

        //英语作为默认语言
        filter = lang2name.find { LanguageUtils.containsEnglish(it.first) }
        if (filter != null) {
            res = filter.second
            return res
        }

        return res
    }
}
