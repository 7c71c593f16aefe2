/*
 * Sample preview entry with a title, tier id and preview URL.
 */
package layout.ae.goods.model3dgen

class Model3DSample {
    var title: String? = null
    var tierId: String? = null
    var previewUrl: String? = null
}
