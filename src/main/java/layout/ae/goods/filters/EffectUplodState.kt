/*
 * Common resource state with an added project directory string.
 */
package layout.ae.goods.filters

import layout.ae.goods.commonres.CommonResState

class EffectUplodState : CommonResState() {
    var projDir: String = ""
}
