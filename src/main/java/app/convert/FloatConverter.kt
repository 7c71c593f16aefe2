package app.convert

/**
 * Converts values of T to and from Float.
 */
public interface FloatConverter<T> {
    public fun T.toFloat(): Float

    public fun Float.fromFloat(): T
}
