/*
 * Declares a callback type with one method, onFrame, taking no arguments.
 */
package app.render2

interface FrameCallback {
    fun onFrame()
}
