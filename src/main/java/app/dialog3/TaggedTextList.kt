/*
 * Attaches searchable texts to an item and reports whether a query matches any of them; a raw text
 * that is already present is not added again.
 */
package app.dialog3

class TaggedTextList<T>(texts: List<String>, val item: T) {
    val entries = ArrayList<SearchableText>()

    init {
        texts.forEach {
            addText(it)
        }
    }

    fun containsText(text: String): Boolean {
        entries.forEach {
            if (it.matchesText(text)) {
                return true
            }
        }

        return false
    }

    fun addText(text: String) {
        if (entries.any { it.rawText == text }) {
            return
        }

        entries.add(SearchableText(text))
    }
}
