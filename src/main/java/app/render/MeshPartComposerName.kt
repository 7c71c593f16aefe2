/*
 * Holds the log tag string for mesh part composition.
 */
package app.render

object MeshPartComposerName {
    val tag:String = "MeshPartComposer"
}
