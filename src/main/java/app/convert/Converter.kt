package app.convert

/**
 * Marks a converter that can convert a value from [FromType] to [ToType].
 */
public interface Converter<FromType, ToType> {
    /**
     * Converts an instance of [FromType] to another of [ToType].
     */
    public fun convert(value: FromType?): ToType?
}
