/*
 * Groups two compile-time string constants, name and duration, under one object.
 */
package app.config.keys

object PropertyKeys {
    const val name = "name"
    const val duration = "duration"
}
