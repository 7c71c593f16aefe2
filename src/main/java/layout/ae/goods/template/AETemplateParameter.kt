/*
 * Serializable template duration and size, defaulting to 15,000 ms at 800×800. isValid requires
 * all three values to be positive.
 */
package layout.ae.goods.template

import java.io.Serializable

class AETemplateParameter : Serializable {

    var duration = 15 * 1000
    var width = 800
    var height = 800

    constructor()

    constructor(duration: Int, width: Int, height: Int) {
        this.duration = duration
        this.width = width
        this.height = height
    }

    fun isValid(): Boolean {
        return duration > 0 && width > 0 && height > 0
    }
}
