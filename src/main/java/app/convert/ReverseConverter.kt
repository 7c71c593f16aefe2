package app.convert

/**
 * Marks a converter that can convert [ToType] to [FromType].
 */
public interface ReverseConverter<FromType, ToType> {
    /**
     * Converts a value of [ToType] back to that of [FromType].
     */
    public fun reverse(value: ToType?): FromType?
}
