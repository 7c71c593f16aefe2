/*
 * Holds the single log tag that the transition editor uses for its error logging.
 */
package app.timeline

object TransitionEditorLog {
    private val tag = "transitioneditor"
    fun getTag(): String = tag
}
