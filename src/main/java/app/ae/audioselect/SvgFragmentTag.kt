/*
 * Holds a fixed string tag, exposed both as a field and a static getter.
 */
package app.ae.audioselect

object SvgFragmentTag {
    @JvmField
    val svgFragmentTag = "SVGFragm"

    @JvmStatic
    fun getSvgFragmentTag() = svgFragmentTag
}
