package app.render

import app.util2.AppLogger
import app.util2.GlobalFlags

/** Fails the render with [message]. */
fun thrtEx(message: String): Nothing = throw IllegalStateException(message)

/** Fails the render when [condition] holds. */
inline fun thrtExIf(condition: Boolean, message: () -> String) {
    if (condition) throw IllegalStateException(message())
}

/** Fails the render when [value] is null. */
inline fun thrtExIfNull(value: Any?, message: () -> String) {
    if (value == null) throw IllegalStateException(message())
}

/** Logs a render trace while the debug flag is on. */
fun dlogE(tag: String, message: String) {
    if (GlobalFlags.enabled) AppLogger.error(tag, message)
}
