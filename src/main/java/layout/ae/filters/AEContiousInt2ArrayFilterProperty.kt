/*
 * Describes a filter property with two continuous integer parts, each defaulting through the from
 * field of its own IntValueRange. getItemCount reports 2 to match the two-entry array from
 * getDefaultValues, and setDefaultValue expects its entries in the same first-then-second order.
 */
package layout.ae.filters

class AEContiousInt2ArrayFilterProperty(
    propname:String,
    lang2propname:List<Pair<String, String>>,
    items:List<AEPropertyItem>,
    var firstDefault:IntValueRange = IntValueRange(),
    var secondDefault:IntValueRange = IntValueRange()) :
    AEFilterProperty(propname, "cont_ia2", true, lang2propname, items) {

    constructor() : this("", mutableListOf(), mutableListOf())

    override fun getItemCount(): Int = 2

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AEContiousInt2ArrayFilterProperty) return false
        if (!super.equals(other)) return false

        if (firstDefault != other.firstDefault) return false
        if (secondDefault != other.secondDefault) return false
        return true
    }

    /**
     * Folds the base hash and both ranges with the 31 multiplier, covering the same fields as
     * equals so that equal objects hash alike.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + firstDefault.hashCode()
        result = 31 * result + secondDefault.hashCode()
        return result
    }

    override fun getDefaultValues(): IntArray = intArrayOf(firstDefault.from, secondDefault.from)

    override fun setDefaultValue(ia: IntArray) {
        firstDefault.from = ia[0]
        secondDefault.from = ia[1]
    }
}
