/*
 * Thread-local export switch: runWithExport sets it for the action and then restores the earlier
 * value, so calls can nest; isOn is false when the switch is unset.
 */
package app.render2

object ExportFlag {
    private val exportFlag = ThreadLocal<Boolean>()
    fun isOn() = exportFlag.get() == true

    fun <T> runWithExport(export: Boolean, action: () -> T): T {
        val previous = exportFlag.get()
        exportFlag.set(export)
        return try {
            action()
        } finally {
            if (previous == null) exportFlag.remove() else exportFlag.set(previous)
        }
    }
}
