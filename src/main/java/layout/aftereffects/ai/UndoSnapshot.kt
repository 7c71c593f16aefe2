/*
 * Holds a capture function producing a string and a restore function taking one.
 */
package layout.aftereffects.ai

class UndoSnapshot(
    val capture: () -> String,
    val restore: (String) -> Unit,
)
