/*
 * Models an integer property restricted to a list of integer–string pairs, passing false as the
 * base flag where the continuous variants pass true. Its default is one plain Int, exchanged as a
 * single-entry array.
 */
package layout.ae.filters

class AEDiscreteIntFilterProperty(
    propname:String,
    lang2propname:List<Pair<String, String>>,
    items:List<AEPropertyItem>,
    var validValues:MutableList<Pair<Int, String>> = mutableListOf(),
    var defaultValue:Int = 0) :
    AEFilterProperty(propname, "discreteint", false, lang2propname, items) {

    constructor() : this("", mutableListOf(), mutableListOf())

    override fun getItemCount(): Int = 1

    /**
     * Equality and hashCode consider the base fields plus validValues, with the pair list compared
     * element by element in order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AEDiscreteIntFilterProperty) return false
        if (!super.equals(other)) return false

        if (validValues != other.validValues) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + validValues.hashCode()
        return result
    }

    override fun getDefaultValues(): IntArray = intArrayOf(defaultValue)

    override fun setDefaultValue(ia: IntArray) {
        defaultValue = ia[0]
    }
}
