/*
 * Log tag constant that MaterialNode uses for its texture and parameter messages.
 */
package app.graph

object MaterialNodeTag {
    val TAG = "MaterialNode"
}
