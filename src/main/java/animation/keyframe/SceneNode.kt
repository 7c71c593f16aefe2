/*
 * Base for nodes that must supply index, vertex, normal and color arrays and a release step.
 * Points default to null, the dimension defaults to 2, and the start and stop hooks do nothing.
 */
package animation.keyframe

import com.airbnb.lottie.persist.Point3D

abstract class SceneNode {

    open fun getPoint3D(): Point3D? {
        return null
    }

    open fun getPoint3DAlt(): Point3D? {
        return null
    }

    abstract fun getIndices(): IntArray

    abstract fun getVertices(): FloatArray

    abstract fun getNormals(): FloatArray

    abstract fun getColors(): FloatArray

    abstract fun release()

    open fun getDimension(): Int {
        return 2
    }

    open fun onStart() {
    }

    @Throws(InterruptedException::class)
    open fun onStop() {
    }
}
