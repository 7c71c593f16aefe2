/*
 * Holds a private copy of exactly sixteen floats and builds equality, hash and string output from
 * the array contents.
 */
package app.data

class Matrix42(value: FloatArray) {
    fun values(): FloatArray {
        return values
    }

    private val values: FloatArray = value.copyOf()

    /**
     * Any other length, including an empty array, throws IllegalStateException, so no instance is
     * ever created with a wrong size.
     */
    init {
        if (value.size != 16) {
            throw IllegalStateException("matrix4 size " + value.size + " should be 16")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Matrix42) return false
        if (!values.contentEquals(other.values)) return false
        return true
    }

    override fun hashCode(): Int {
        return values.contentHashCode()
    }

    override fun toString(): String {
        return "FiMatrix4(value=" + values.contentToString() + ")"
    }
}
