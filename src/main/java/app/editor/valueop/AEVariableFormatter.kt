package app.editor.valueop

import com.airbnb.lottie.persist.AEVariable
import com.airbnb.lottie.persist.Point3D

/**
 * Default value text of a value editor row: whole numbers as they are, fractions with two decimals,
 * points and arrays in brackets, e.g. "[1.00,2.00,0.00]".
 */
object AEVariableFormatter {
    private const val DIGITS = 2

    fun format(cur: AEVariable): String {
        return when (val value = cur.getObj()) {
            null -> ""
            is Float -> FloatFormatter.format(value, DIGITS)
            is Double -> FloatFormatter.format(value.toFloat(), DIGITS)
            is Point3D -> FloatFormatter.formatAll(listOf(value.x, value.y, value.z).iterator(), DIGITS)
            is FloatArray -> FloatFormatter.formatAll(value.iterator(), DIGITS)
            is DoubleArray -> FloatFormatter.formatAll(value.map { it.toFloat() }.iterator(), DIGITS)
            is IntArray -> value.joinToString(",", "[", "]")
            is LongArray -> value.joinToString(",", "[", "]")
            is ByteArray -> value.joinToString(",", "[", "]")
            else -> value.toString()
        }
    }
}
