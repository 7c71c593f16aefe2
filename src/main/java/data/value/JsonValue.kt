/*
 * Models structured data as a closed tree of values. The ScalarValue subclasses each wrap one
 * string, long, double, boolean or java.time value. MapValue and ListValue nest further JsonValue
 * instances, so one tree can hold any depth. Equality and hashing come from the data classes, and
 * each toString prints a type label before the wrapped value.
 */
package data.value

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime

/**
 * 表示结构化数据中的值
 */
sealed class JsonValue {
    // ===== 标量类型 =====
    sealed class ScalarValue : JsonValue()

    data class StringValue(val value: String) : ScalarValue() {
        override fun toString(): String = "String(value=$value)"
    }

    /**
     * The label reads "Integer" even though the wrapped value is a Long.
     */
    data class LongValue(val value: Long) : ScalarValue() {
        override fun toString(): String = "Integer(value=$value)"
    }

    data class DoubleValue(val value: Double) : ScalarValue() {
        override fun toString(): String = "Double(value=$value)"
    }

    data class BoolValue(val value: Boolean) : ScalarValue() {
        override fun toString(): String = "Bool(value=$value)"
    }

    data class OffsetDateTimeValue(val value: OffsetDateTime) : ScalarValue() {
        override fun toString(): String = "OffsetDateTime(value=$value)"
    }

    data class LocalDateTimeValue(val value: LocalDateTime) : ScalarValue() {
        override fun toString(): String = "LocalDateTime(value=$value)"
    }

    data class LocalDateValue(val value: LocalDate) : ScalarValue() {
        override fun toString(): String = "LocalDate(value=$value)"
    }

    data class LocalTimeValue(val value: LocalTime) : ScalarValue() {
        override fun toString(): String = "LocalTime(value=$value)"
    }

    // ===== 容器类型 =====
    data class MapValue(val properties: Map<String, JsonValue>) : JsonValue() {
        override fun toString(): String = "Map(properties=$properties)"
    }

    data class ListValue(val elements: List<JsonValue>) : JsonValue() {
        override fun toString(): String = "List(elements=$elements)"
    }

    companion object
}
