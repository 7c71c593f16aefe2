package app.data

/**
 * A material parameter of 3 values, copied from the input at construction.
 */
class ColorRgb(value: FloatArray) {
    val values: FloatArray = value.copyOf()

    init {
        if (value.size != 3) {
            throw IllegalStateException("array size:" + value.size + " is not 3")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ColorRgb
        return values.contentEquals(other.values)
    }

    override fun hashCode(): Int {
        return values.contentHashCode()
    }

    override fun toString(): String {
        return "ColorRgb(value=" + values.contentToString() + ")"
    }
}
