/*
 * Holds the shared name string for the gradient texture.
 */
package app.render

internal object GradientTextureNames {
    val gradientTexture = "GradientTexture"
}
