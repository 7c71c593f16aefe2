/*
 * Listener for value changes, resets and moves, each passing current, left and right text.
 */
package app.editor.valueop

interface ValueEditCallback {
	fun onValueChanged(cur: String, left: String, right: String)
	fun onReset()
	fun onMove(withAnimation: Boolean, moveProgress: Float, cur: String, left: String, right: String)
}
