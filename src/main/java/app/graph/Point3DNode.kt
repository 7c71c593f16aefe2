/*
 * A parameter node holding a depth and a 3D position. Changing either marks the LIGHT bit, and
 * assigning an equal value does nothing.
 */
package app.graph

import com.airbnb.lottie.persist.Point3D

open class Point3DNode(name: String) : ParamNode(name) {

    var depth: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            setState(NodeStates.LIGHT_BIT)
        }
    var position: Point3D = Point3D()
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.LIGHT_BIT)
            }
        }
}
