package layout.common

/**
 * Reads numbers out of user-facing text such as names and colour fields.
 */
object ColorParser {
    /**
     * The whole (trimmed) text as a decimal Int, or null when it is no number.
     */
    @JvmStatic
    fun parseInt(text: String?): Int? = text?.trim()?.toIntOrNull()
}
