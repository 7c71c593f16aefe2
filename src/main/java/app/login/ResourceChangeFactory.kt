/*
 * Wraps a resource id in a ResourceChange whose second argument is fixed at 4.
 */
package app.login

import layout.ae.goods.modes.ResourceChange

object ResourceChangeFactory {
    fun createChange(resid: String): ResourceChange {
        return ResourceChange(resid, 4)
    }
}
