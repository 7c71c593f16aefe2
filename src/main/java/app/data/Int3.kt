package app.data

/**
 * A material parameter of 3 values, copied from the input at construction.
 */
class Int3(value: IntArray) {
    val values: IntArray = value.copyOf()

    init {
        if (value.size != 3) {
            throw IllegalStateException("array size:" + value.size + " is not 3")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Int3
        return values.contentEquals(other.values)
    }

    override fun hashCode(): Int {
        return values.contentHashCode()
    }

    override fun toString(): String {
        return "Int3(value=" + values.contentToString() + ")"
    }
}
