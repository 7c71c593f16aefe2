/*
 * Exposes one name string as a compile-time constant and a read-only property.
 */
package app.render

object MaskEffectTextureName {
    const val NAME = "MaskEffecTexture"

    val name: String
        get() = NAME
}
