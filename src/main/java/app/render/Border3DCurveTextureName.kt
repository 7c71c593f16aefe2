/*
 * Exposes one name string as a compile-time constant and a read-only property.
 */
package app.render

object Border3DCurveTextureName {
    const val NAME = "Border3DCurveRawTexture"

    val name: String
        get() = NAME
}
