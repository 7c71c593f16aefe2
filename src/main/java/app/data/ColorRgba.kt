package app.data

/**
 * A material parameter of 4 values, copied from the input at construction.
 */
class ColorRgba(value: FloatArray) {
    val values: FloatArray = value.copyOf()

    init {
        if (value.size != 4) {
            throw IllegalStateException("array size:" + value.size + " is not 4")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ColorRgba
        return values.contentEquals(other.values)
    }

    override fun hashCode(): Int {
        return values.contentHashCode()
    }

    override fun toString(): String {
        return "ColorRgba(value=" + values.contentToString() + ")"
    }
}
