/*
 * Adds x, y and z floats to a PositionNode. Each setter returns early on an equal value and
 * otherwise marks the LIGHT bit.
 */
package app.graph

open class Vector3Node(name: String) : PositionNode(name) {

    var x: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            setState(NodeStates.LIGHT_BIT)
        }
    var z: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            setState(NodeStates.LIGHT_BIT)
        }
    var y: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            setState(NodeStates.LIGHT_BIT)
        }

}
