package app.data

/**
 * A 3x3 material parameter: exactly 9 floats, copied from the input at construction.
 */
class Matrix3(value: FloatArray) {
    val values: FloatArray = value.copyOf()

    init {
        if (value.size != 9) {
            throw IllegalStateException("matrix3 size " + value.size + " should be 9")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Matrix3) return false
        return values.contentEquals(other.values)
    }

    override fun hashCode(): Int {
        return values.contentHashCode()
    }

    override fun toString(): String {
        return "FiMatrix3(value=" + values.contentToString() + ")"
    }
}
