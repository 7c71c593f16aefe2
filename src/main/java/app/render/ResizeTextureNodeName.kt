/*
 * Holds one constant name string, "ResizeTextureNode".
 */
package app.render

object ResizeTextureNodeName {
    val name:String = "ResizeTextureNode"
}
