/*
 * A singleton holding one constant tag string for this name.
 */
package app.render

object MeshPartComposerTag {
    val TAG = "MeshPartComposer"
}
