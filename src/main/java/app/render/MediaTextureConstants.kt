/*
 * Holds the media texture log tag and a debug switch that is off.
 */
package app.render

object MediaTextureConstants {
    val isDebugEnabled = false
    val tag:String="MediaTexture"
}
