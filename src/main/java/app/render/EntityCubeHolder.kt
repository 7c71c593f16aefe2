/*
 * Holds a constant string, which MaterialBinding uses as its log tag, and a getter that returns
 * it.
 */
package app.render

object EntityCubeHolder {
    const val ENTITY_CUBE = "EntityCube"

    val entityCube get() = ENTITY_CUBE
}
