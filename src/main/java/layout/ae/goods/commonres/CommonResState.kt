/*
 * Serializable state holding an optional common resource and a pubDir path, which is empty by
 * default.
 */
package layout.ae.goods.commonres

import java.io.Serializable

import layout.ae.goods.data.AECommonResource

open class CommonResState : Serializable {
    var item: AECommonResource? = null
    var pubDir: String = ""
}
