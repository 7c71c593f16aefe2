/*
 * Holds a colour filter property whose default is kept as a colour string. getDefaultValues parses
 * that string into one packed colour int. setDefaultValue turns an int array back into a hex
 * string through AppUtils, so the two methods form a round trip through defaultColor.
 */
package layout.ae.filters

import android.graphics.Color
import app.util2.AppLogger
import app.util2.AppUtils

class AEColorFilterProperty(
    propname:String,
    lang2propname:List<Pair<String, String>>,
    items:List<AEPropertyItem>,
    var defaultColor: String = "") :
    AEFilterProperty(propname, "color", true, lang2propname, items) {

    constructor() : this("", mutableListOf(), mutableListOf())

    override fun getDefaultValues(): IntArray = intArrayOf(toColor())

    override fun setDefaultValue(ia: IntArray) {
        defaultColor = AppUtils.color2Hex(AppUtils.colorFromRgb(ia))
    }

    override fun getItemCount(): Int = 1

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AEColorFilterProperty) return false
        if (!super.equals(other)) return false

        if (defaultColor != other.defaultColor) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + defaultColor.hashCode()
        return result
    }

    /**
     * Parse failures are caught, logged and yield -1, which as an ARGB int is opaque white, so
     * callers get an int back even for an unparseable string.
     */
    fun toColor():Int {
        try {
            return Color.parseColor(defaultColor)
        } catch (e: Exception) {
            AppLogger.error("propert", e)
            return -1
        }
    }
}
