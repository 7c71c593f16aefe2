/*
 * Describes one rendering pass as a pass name, a material name, a list of uniforms and five lists
 * of typed filter properties, all mutable and Serializable. getAllProperties flattens the five
 * property lists into one list for callers that treat all properties alike, and leaves uniforms
 * out. equals and hashCode use the same eight fields, so whether two passes are equal depends on
 * each list element's own equals.
 */
package layout.ae.filters

import java.io.Serializable

class AEPassItem(
    var passName: String = "", var material: String = ""
    , var uniforms: MutableList<AEUniformItem> = ArrayList<AEUniformItem>()
    , var colorproperties: MutableList<AEColorFilterProperty> = ArrayList<AEColorFilterProperty>()
    ,var contiousIntProperties: MutableList<AEContinousIntFilterProperty> = ArrayList<AEContinousIntFilterProperty>()
    ,var discreteIntProperties: MutableList<AEDiscreteIntFilterProperty> = ArrayList<AEDiscreteIntFilterProperty>()
    ,var contiousInt2Properties: MutableList<AEContiousInt2ArrayFilterProperty> = ArrayList<AEContiousInt2ArrayFilterProperty>()
    ,var contiousInt3Properties: MutableList<AEContiousInt3ArrayFilterProperty> = ArrayList<AEContiousInt3ArrayFilterProperty>()
    )
    : Serializable {
    /**
     * Builds a new list on each call, so adding to the result does not change the pass. The order
     * is color, continuous int, discrete int, int2, then int3, and the size checks only skip empty
     * lists.
     */
    fun getAllProperties(): List<AEFilterProperty> {
        var list = ArrayList<AEFilterProperty>()
        if (colorproperties.size > 0) {
            list.addAll(colorproperties)
        }
        if (contiousIntProperties.size > 0) {
            list.addAll(contiousIntProperties)
        }
        if (discreteIntProperties.size > 0) {
            list.addAll(discreteIntProperties)
        }
        if (contiousInt2Properties.size > 0) {
            list.addAll(contiousInt2Properties)
        }
        if (contiousInt3Properties.size > 0) {
            list.addAll(contiousInt3Properties)
        }
        return list
    }

    /**
     * Uses the 31-multiplier mix over the same fields that equals compares. Every field is a var,
     * so changing one after the item is stored in a hash-based collection changes its hash and can
     * make it unfindable.
     */
    override fun hashCode(): Int {
        var result = passName.hashCode()
        result = 31 *result + material.hashCode()
        result = 31 *result + uniforms.hashCode()
        result = 31 *result + colorproperties.hashCode()
        result = 31 *result + contiousIntProperties.hashCode()
        result = 31 *result + discreteIntProperties.hashCode()
        result = 31 *result + contiousInt2Properties.hashCode()
        result = 31 *result + contiousInt3Properties.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AEPassItem) return false

        if (passName != other.passName) return false
        if (material != other.material) return false
        if (uniforms != other.uniforms) return false
        if (colorproperties != other.colorproperties) return false
        if (contiousIntProperties != other.contiousIntProperties) return false
        if (discreteIntProperties != other.discreteIntProperties) return false
        if (contiousInt2Properties != other.contiousInt2Properties) return false
        if (contiousInt3Properties != other.contiousInt3Properties) return false

        return true
    }

}
