/*
 * Exposes a constant string token and a getter that returns the same value.
 */
package app.render

object CubeMeshTokenHolder {
    const val CUBE_MESH_TOKEN = "CubeMeshToken"
    val cubeMeshToken get() = CUBE_MESH_TOKEN
}
