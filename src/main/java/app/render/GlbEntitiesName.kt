/*
 * Holds the log tag string for glb entity rendering.
 */
package app.render

object GlbEntitiesName {
    val tag = "GlbEntities"
}
