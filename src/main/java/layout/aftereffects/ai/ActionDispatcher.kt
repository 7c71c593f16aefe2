/*
 * Runs actions through dispatch; clearPending does nothing unless overridden.
 */
package layout.aftereffects.ai

interface ActionDispatcher {
    fun dispatch(action: () -> Unit)
    fun clearPending() {}
}
