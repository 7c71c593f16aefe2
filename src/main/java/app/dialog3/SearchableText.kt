/*
 * Keeps a lowercased, whitespace-free copy of a text plus two keys derived from it, and reports
 * whether a query appears in any of the three.
 */
package app.dialog3

import app.util2.AppUtils
import app.util2.SearchKeyUtil

class SearchableText(val rawText: String) {
    var normalizedText: String? = null
    var keyCode: String? = null
    var keyAlt: String? = null

    init {
        update(rawText)
    }

    /**
     * The query is not normalized here, so "Cat" never matches a normalizedText of "cat". A null
     * normalizedText always yields false.
     */
    fun matchesText(text: String?): Boolean {
        normalizedText?.run {
            if (contains(text!!)) {
                return true
            }

            keyCode?.run {
                if (contains(text)) {
                    return true
                }
            }

            keyAlt?.run {
                if (contains(text)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * If whitespace removal yields null, both keys become empty strings, and matchesText then
     * returns false.
     */
    fun update(title: String) {
        normalizedText = AppUtils.removeWhitespace(title)
        normalizedText?.run {
            normalizedText = normalizedText!!.lowercase()
            keyCode = SearchKeyUtil.toKeyCode(normalizedText!!)
            keyAlt = SearchKeyUtil.toKeyAlt(normalizedText!!)
        } ?: let {
            keyCode = ""
            keyAlt= ""
        }
    }
}
