/*
 * Log tag constant that MeshNode uses when it logs a changed child list.
 */
package app.graph

object EntityNodeTag {
    val TAG = "EntityNode"
}
