/*
 * Extends the two-part pattern to three continuous integer parts, each with its own IntValueRange
 * whose from field is the default. Values travel as a fixed-order int array (first, second, third)
 * in both getDefaultValues and setDefaultValue, and equality and hashing fold all three ranges
 * into the base property's result.
 */
package layout.ae.filters

/**
 * Three ranges are stored and compared; getItemCount reports 3, matching the three entries
 * returned by getDefaultValues.
 */
class AEContiousInt3ArrayFilterProperty(
    propname:String,
    lang2propname:List<Pair<String, String>>,
    items:List<AEPropertyItem>,
    var firstDefault:IntValueRange = IntValueRange(),
    var secondDefault:IntValueRange = IntValueRange(),
    var thirdDefault: IntValueRange = IntValueRange()) :
    AEFilterProperty(propname, "cont_ia3", true, lang2propname, items) {

    constructor() : this("", mutableListOf(), mutableListOf())

    override fun getItemCount(): Int = 3

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AEContiousInt3ArrayFilterProperty) return false
        if (!super.equals(other)) return false

        if (firstDefault != other.firstDefault) return false
        if (secondDefault != other.secondDefault) return false
        if (thirdDefault != other.thirdDefault) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + firstDefault.hashCode()
        result = 31 * result + secondDefault.hashCode()
        result = 31 * result + thirdDefault.hashCode()
        return result
    }

    override fun getDefaultValues(): IntArray = intArrayOf(firstDefault.from, secondDefault.from, thirdDefault.from)

    /**
     * Assigns by position and mutates the existing ranges. An array shorter than three throws
     * partway, after earlier ranges have already changed: for example, [5, 7] updates first and
     * second, then throws on ia[2].
     */
    override fun setDefaultValue(ia: IntArray) {
        firstDefault.from = ia[0]
        secondDefault.from = ia[1]
        thirdDefault.from = ia[2]
    }
}
