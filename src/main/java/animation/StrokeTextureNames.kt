/*
 * Holds the fixed name string used for the stroke texture.
 */
package animation

object StrokeTextureNames {    val strokeTextureName: String = "StrokeTexture"}
