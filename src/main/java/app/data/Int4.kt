/*
 * Holds a copy of an array of exactly four ints, rejecting any other length, and compares, hashes
 * and prints it by array contents.
 */
package app.data

class Int4(value: IntArray) {
    val values: IntArray = value.copyOf()

    /**
     * This block runs after values has been copied, because Kotlin initializes members in
     * declaration order.
     */
    init {
        if (value.size != 4) {
            throw IllegalStateException("array size:" + value.size + " is not 4")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Int4

        if (!values.contentEquals(other.values)) return false

        return true
    }

    override fun hashCode(): Int {
        return values.contentHashCode()
    }

    override fun toString(): String {
        return "Int4(value=" + values.contentToString() + ")"
    }


}
