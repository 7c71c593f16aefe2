/*
 * Holds the log tag used by the mask and effect layer rendering.
 */
package app.render

object MaskEffRenderName {
    val tag = "MaskEffRender"
}
