package app.graph

open class ParamNode(name: String) : SceneNode(getIdCounter(), name) {

    /**
     * Assigning an equal value leaves the light bit unset, so only real changes mark the node.
     */
    var intValue: Int = 0
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.lightBit)
            }
        }
    var floatValue: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.lightBit)
            }
        }
}
