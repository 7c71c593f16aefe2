/*
 * Writes vectors and triangle indices into flat packed arrays, where element n starts at n times
 * its stride of 2 or 3 slots. Each setter returns the same array, so calls can be chained.
 */
package app.graph

import com.sellelix.math.Vector2
import com.sellelix.math.Vector3

fun FloatArray.setXyz(vecIdx: Int, x: Float, y: Float, z: Float): FloatArray {
    // Vector index 2 starts at slot 6, so x, y and z land in slots 6, 7 and 8.
    val fidx = vecIdx * 3;
    set(fidx, x)
    set(fidx + 1, y)
    set(fidx + 2, z)
    return this
}

fun FloatArray.setVector2(vecIdx: Int, vec2: Vector2): FloatArray {
    val fidx = vecIdx * 2;
    set(fidx, vec2.x)
    set(fidx + 1, vec2.y)
    return this
}
fun FloatArray.setVector3(vecIdx: Int, vec3: Vector3): FloatArray {
    val fidx = vecIdx * 3;
    set(fidx, vec3.x)
    set(fidx + 1, vec3.y)
    set(fidx + 2, vec3.z)
    return this
}

fun IntArray.setTriangleIndices(triaidx: Int, v1: Int, v2: Int, v3: Int): IntArray {
    val fidx = 3 * triaidx;
    this[fidx] = v1
    this[fidx + 1] = v2
    this[fidx + 2] = v3;
    return this
}
