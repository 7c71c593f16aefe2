package app.convert

/**
 * A two-way converter interface that converts between [FromType] and [ToType], and backwards.
 */
public interface TwoWayConverter<FromType, ToType> : ReverseConverter<FromType, ToType>, Converter<FromType, ToType>
