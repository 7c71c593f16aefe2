/*
 * Priced generation tier with separate optional pricing for image mode.
 */
package layout.ae.goods.model3dgen

class Model3DTier {
    var tierId: String? = null
    var name: String? = null
    var desc: String? = null
    var priceCents: Long = 0
    var imagePriceCents: Long? = null
    /**
     * With imagePriceCents null and priceCents 300, both modes return 300.
     */
    fun priceFor(imageMode: Boolean): Long =
        if (imageMode) imagePriceCents ?: priceCents else priceCents
}
