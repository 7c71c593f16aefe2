/*
 * Declares one read-only top-level name string that other code can reference.
 */
package layout.ae.ui.pure3d

val selectModelName: String = "SelectModel"
