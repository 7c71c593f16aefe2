/*
 * Exposes one compile-time string constant for tagging builder log output.
 */
package app.glb

object GlbBuilderTag {
    const val TAG = "GlbBuilder"
}
