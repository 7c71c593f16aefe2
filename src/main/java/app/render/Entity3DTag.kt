/*
 * Holds the fixed log tag string used for 3D entity messages.
 */
package app.render

object Entity3DTag {
    private val tag: String = "Entity3D"

    fun getTag(): String {
        return tag
    }
}
