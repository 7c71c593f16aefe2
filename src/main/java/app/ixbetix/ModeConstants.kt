/*
 * Holds a single private mode name and returns it, always "grabcut".
 */
package app.ixbetix

object ModeConstants {
    // 模式名称
    private val modeName = "grabcut"

    fun getMode(): String {
        return modeName
    }

}
