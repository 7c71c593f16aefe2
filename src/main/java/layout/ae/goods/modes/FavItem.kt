/*
 * A serializable pair of a resource id and its favourite flag.
 */
package layout.ae.goods.modes

import java.io.Serializable

class FavItem(var resId: String, var isFav: Boolean) : Serializable
