/*
 * Holds the 3D generation switch, prompt length limit, tiers and samples.
 */
package layout.ae.goods.model3dgen

class Model3DGenConfig {
    var enable: Boolean = false
    var maxPromptLen: Int = 500
    var tiers: List<Model3DTier>? = null
    var samples: List<Model3DSample>? = null
}
