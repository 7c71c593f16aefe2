package app.editor.valueop

import java.util.Locale

/**
 * Value text of the editor rows: a fixed number of decimals, e.g. format(1f, 2) gives "1.00", and
 * several values in brackets, e.g. "[1.00,0.50]".
 */
object FloatFormatter {
    @JvmStatic
    fun format(value: Float, digits: Int): String {
        return String.format(Locale.US, "%.${digits}f", value)
    }

    @JvmStatic
    fun formatAll(values: Iterator<Float>, digits: Int): String {
        val text = StringBuilder("[")
        for (value in values) {
            if (text.length > 1) {
                text.append(",")
            }
            text.append(format(value, digits))
        }
        return text.append("]").toString()
    }
}
