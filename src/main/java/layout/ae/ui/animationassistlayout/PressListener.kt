/*
 * Callbacks for a press: its start, repeated ticks while held, and release.
 */
package layout.ae.ui.animationassistlayout

interface PressListener {
    fun onRepeat()
    fun onBegin()
    fun onEnd()
}
