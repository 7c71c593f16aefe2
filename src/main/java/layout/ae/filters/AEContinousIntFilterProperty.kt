/*
 * Wraps a single continuous integer setting whose default lives in the from field of an
 * IntValueRange. getDefaultValues and setDefaultValue read and write only that field, while
 * equality and hashing add the whole range to the base comparison.
 */
package layout.ae.filters

class AEContinousIntFilterProperty(
    propname:String,
    lang2propname:List<Pair<String, String>>,
    items:List<AEPropertyItem>,
    var defaultRange:IntValueRange = IntValueRange()
) : AEFilterProperty(propname, "contiousint", true, lang2propname, items) {

    constructor() : this("", mutableListOf(), mutableListOf())

    override fun getItemCount(): Int = 1

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AEContinousIntFilterProperty) return false
        if (!super.equals(other)) return false

        if (defaultRange != other.defaultRange) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + defaultRange.hashCode()
        return result
    }

    override fun getDefaultValues(): IntArray = intArrayOf(defaultRange.from)

    /**
     * Writes into the existing range object in place rather than replacing it; ia must hold at
     * least one entry or indexing throws.
     */
    override fun setDefaultValue(ia: IntArray) {
        defaultRange.from = ia[0]
    }
}
