/*
 * A singleton holding one constant tag string for this name.
 */
package app.render

object EntityCurveTag {
    val TAG = "EntityCurve"
}
