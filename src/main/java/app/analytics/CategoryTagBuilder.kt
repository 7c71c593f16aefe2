package app.analytics

import kotlin.text.Charsets
import kotlin.text.Regex

object CategoryTagBuilder {
    /** Hex-encodes the first category made of allowed characters that fits in 46 UTF-8 bytes. */
    @JvmStatic
    fun buildCategoryTag(categories: Iterable<String>?): String {
        for (category in categories ?: emptyList()) {
            // Categories with spaces or other symbols are skipped, as are ones over 46 bytes.
            if (CATEGORY_PATTERN.matches(category)) {
                val value = category.toByteArray(Charsets.UTF_8)
                // Each byte becomes two lowercase hex digits, so "a.b" gives "cat_612e62"; 46
                // bytes give at most 96 characters.
                if (value.size <= 46) return "cat_" + value.joinToString("") { it.toInt().and(255).toString(16).padStart(2, '0') }
            }
        }
        // Used also for a null or empty input.
        return "unknown"
    }

    private val CATEGORY_PATTERN = Regex("[\\p{L}\\p{N}_.:-]+")
}
