/*
 * A parameter node with zoom, position, rotation and anchor. Each setter marks the LIGHT bit only
 * when the value changes.
 */
package app.graph

import android.graphics.PointF
import com.airbnb.lottie.persist.Point3D

open class PointNode(name: String) : ParamNode(name) {

    /**
     * Float comparison treats 0f and -0f as equal, and NaN never equals itself, so assigning NaN
     * marks the bit every time.
     */
    var zoom: Float = 0f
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
    var rotation: Point3D = Point3D()
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.LIGHT_BIT)
            }
        }
    var anchor: PointF = PointF()
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.LIGHT_BIT)
            }
        }
}
