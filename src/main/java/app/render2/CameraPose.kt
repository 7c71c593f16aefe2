/*
 * Holds a camera's position, the point it looks at, and its up vector.
 */
package app.render2

import com.sellelix.math.Vector3

internal data class CameraPose(
    val position: Vector3,
    val target: Vector3,
    val up: Vector3,
)
