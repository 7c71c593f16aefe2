/*
 * Exposes one name string as a compile-time constant and a read-only property.
 */
package app.render

object EntityName {
    const val NAME = "Entity"

    val name: String
        get() = NAME
}
