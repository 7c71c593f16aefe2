/*
 * Holds one string constant, tag, whose value is OneKey.
 */
package app.ixbetix

object OneKeyTag {

    const val tag : String = "OneKey"

}
