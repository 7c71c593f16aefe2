/*
 * Scene node with a 4x4 matrix that starts as identity; assigning different contents sets
 * TRANSFORM_BIT.
 */
package app.graph

import android.opengl.Matrix

open class MatrixLayer(id: Long, name: String) : SceneNode(id, name) {
    open var matrix : FloatArray = FloatArray(16)
        get() = field
        set(value) {
            if(!field.contentEquals(value)) {
                field = value
                setState(NodeStates.TRANSFORM_BIT)
            }
        }

    init {
        matrix = FloatArray(16)
        // This writes into the array in place, bypassing the setter, so no state bit is set.
        Matrix.setIdentityM(matrix, 0)
    }
}
