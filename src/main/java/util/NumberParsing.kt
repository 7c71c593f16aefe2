package util

/**
 * The whole number the text holds (surrounding blanks ignored), or 0 when it holds none.
 */
fun String.parseIntOrZero(): Int = trim().toIntOrNull() ?: 0

/**
 * The number the text holds (surrounding blanks ignored), or defaultValue when it holds none.
 */
fun String.parseFloatOrDefault(defaultValue: Float): Float = trim().toFloatOrNull() ?: defaultValue
