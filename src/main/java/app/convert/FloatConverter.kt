/*
 * Maps values of type T to a Float and back from a Float.
 */
package app.convert

public interface FloatConverter<T> {
    public fun toFloat(v: T): Float

    public fun fromFloat(v: Float): T
}
