/*
 * Serializable description of a color resource with a size and a name, compared by value; the hash
 * covers only color, width and height.
 */
package layout.ae.resourcemanage.mode

import java.io.Serializable

class AEColorState : Serializable {
    var color = 0
    var width = 0
    var height = 0
    var name = ""
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AEColorState) return false

        if (color != other.color) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (name != other.name) return false

        return true
    }

    /**
     * Starting from color, each field is folded in by multiplying by 31. name is skipped, which
     * still agrees with equals.
     */
    override fun hashCode(): Int {
        var result = color
        result = 31 * result + width
        result = 31 * result + height
        return result
    }

    override fun toString(): String {
        return "(color=$color, width=$width, height=$height)"
    }
}
