/*
 * Serializable record pairing a resource id with an integer status code.
 */
package layout.ae.goods.modes

import java.io.Serializable

class ResourceChange(var resid: String, var status: Int) : Serializable
