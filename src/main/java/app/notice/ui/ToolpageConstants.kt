/*
 * Holds the Toolpage tag as a constant and also returns it through a getter.
 */
package app.notice.ui

object ToolpageConstants {
    const val tag = "Toolpage"

    fun getTag() = tag
}
