/*
 * Pairs an opaque flag with an optional key of any type.
 */
package app.render

data class OpaqueGlbDrawState(val opaque: Boolean, val key: Any?)
