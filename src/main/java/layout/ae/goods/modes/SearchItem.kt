/*
 * Serializable search query: resource types, keyword text and flag, AuthoCode, Count and From.
 */
package layout.ae.goods.modes

import java.io.Serializable

class SearchItem : Serializable {
    var ResTypes: ArrayList<String> = ArrayList()
    var Keywords: String = ""
    var IsKeyword = false
    var AuthoCode: String = ""
    var Count: Int = 0
    var From: Int = 0
}
