/*
 * Holds the log tag constant used by the resource selector code.
 */
package selector

object ResourceSelectorTag {
    const val TAG:String="ResourceSelector"
}
