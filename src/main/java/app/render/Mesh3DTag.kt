/*
 * Holds the fixed log tag string used for 3D mesh messages.
 */
package app.render

object Mesh3DTag {
    private val tag: String = "Mesh3D"

    fun getTag(): String {
        return tag
    }
}
