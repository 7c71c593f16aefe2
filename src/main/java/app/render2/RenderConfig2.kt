package app.render2

val TAG: String = "3DManage"

var flagged: Boolean = false

val enabled: Boolean = false

val lock = Any()
