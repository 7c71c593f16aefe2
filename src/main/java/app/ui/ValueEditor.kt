/*
 * Contract for an editor of a typed value, with begin and end hooks.
 */
package app.ui

interface ValueEditor<T> {
    fun setValue(value: T)

    fun getValue(): T

    fun onBegin()

    fun end()
}
