/*
 * Supplies one fixed catalog type name through a single getter.
 */
package app.catalog

object CataTypes {
    private val CATA_TYPE="SingleCata"

    fun getCataType(): String {
        return CATA_TYPE
    }

}
