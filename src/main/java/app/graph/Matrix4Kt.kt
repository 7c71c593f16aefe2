/*
 * Returns a new 16-element float array holding a 4x4 identity matrix.
 */
package app.graph

import android.opengl.Matrix

fun createIdentityMatrix(): FloatArray {
    val i = FloatArray(16);
    Matrix.setIdentityM(i, 0);
    return i
}
