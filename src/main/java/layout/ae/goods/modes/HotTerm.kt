/*
 * Holds one hot search term; the term constructor derives resId by prefixing "hotterms_".
 */
package layout.ae.goods.modes

import com.elrirel.data.TYResourceIdentity

/**
 * Hot search term
 */
class HotTerm : TYResourceIdentity {
    var term = ""

    constructor()

    constructor(term: String) : this() {
        this.resId = "hotterms_$term"
        this.term = term
    }
}
