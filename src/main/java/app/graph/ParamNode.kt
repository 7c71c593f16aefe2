/*
 * Holds an int value and a float value for a scene node; each setter sets LIGHT_BIT only when the
 * new value differs, so assigning the current value changes nothing.
 */
package app.graph

open class ParamNode(name: String) : SceneNode(nextId(), name) {

    var intValue: Int = 0
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.LIGHT_BIT)
            }
        }
    var floatValue: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.LIGHT_BIT)
            }
        }
}
