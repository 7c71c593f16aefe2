/*
 * Wraps a private copy of exactly four floats and compares, hashes and prints it by array
 * contents, so equal values count as equal objects.
 */
package app.data

class Float42(input: FloatArray) {
    fun values(): FloatArray {
        return values
    }

    /**
     * Because of the copy, later writes to the caller's array do not reach this instance.
     */
    private val values: FloatArray = input.copyOf()

    init {
        if (values.size != 4) {
            throw IllegalStateException("array size:" + values.size + " is not 4")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Float42) return false
        if (!values.contentEquals(other.values)) return false
        return true
    }

    override fun hashCode(): Int {
        return values.contentHashCode()
    }

    override fun toString(): String {
        return "Float4(value=" + values.contentToString() + ")"
    }
}
