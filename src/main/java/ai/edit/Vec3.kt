/*
 * Three float components holding an x, y and z value.
 */
package ai.edit

data class Vec3(val x: Float, val y: Float, val z: Float)
