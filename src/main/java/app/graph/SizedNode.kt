/*
 * A scene node whose width and height are fixed at construction. Changes to its integer state mark
 * the TEXTURE_WRAP bit.
 */
package app.graph

abstract class SizedNode(id: Long, name: String, private var w: Int, private var h: Int) :
    SceneNode(id, name) {

    open val width: Int
        get() = w

    open val height: Int
        get() = h

    private var state = STATE_IDLE


    /**
     * Accepts any Int, and assigning the current value sets no bit.
     */
    var state2: Int
        get() = state
        set(value) {
            if (value != state) {
                state = value
                setState(NodeStates.TEXTURE_WRAP_BIT)
            }
        }


    companion object {
        const val STATE_IDLE = 0
        const val STATE_READY = 1
        const val STATE_DONE = 2
    }
}
