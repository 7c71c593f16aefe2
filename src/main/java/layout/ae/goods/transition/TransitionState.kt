/*
 * Adds a project directory path to the common resource state.
 */
package layout.ae.goods.transition

import layout.ae.goods.commonres.CommonResState

class TransitionState:CommonResState() {
    var projDir:String = ""
}
