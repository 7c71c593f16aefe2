package app.notice.ui

object ToolpageConstants {
    val tag = "Toolpage"
}
