/*
 * Log tag constant that MaskNode passes to AppLogger from setItems.
 */
package app.graph

object MaskNodeTag {
    val TAG = "MaskNode"
}
