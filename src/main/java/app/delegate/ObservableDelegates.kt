package app.delegate

import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty

object ObservableDelegates {
    /**
     * 自动触发函数的 observable delegate
     * @param initialValue 初始值
     * @param onChange 值变化时执行的操作
     */
    fun <T> observable(
        initialValue: T,
        onChange: (T, T) -> Unit
    ): ReadWriteProperty<Any?, T> {
        // Only old and new values reach the callback; the property reference is dropped.
        return Delegates.observable(initialValue) { _, old, new ->
            onChange(old, new)
        }
    }

}
