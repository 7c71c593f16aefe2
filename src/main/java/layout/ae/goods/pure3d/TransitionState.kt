/*
 * A common resource state that also carries a project directory path.
 */
package layout.ae.goods.pure3d

import layout.ae.goods.commonres.CommonResState

class TransitionState : CommonResState() {
    var projDir: String = ""
}
