/*
 * A parameter node holding a 3D position; assigning a point that differs sets LIGHT_BIT, and equal
 * points are ignored.
 */
package app.graph

import com.airbnb.lottie.persist.Point3D

open class PositionNode(name: String) : ParamNode(name) {
    var position = Point3D()
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.LIGHT_BIT)
            }
        }
}
