/*
 * Serializable holder for the composition size, a list of resource states and a list of string
 * pairs.
 */
package layout.ae.resourcemanage.mode

import java.io.Serializable

class CalviVoState : Serializable {

    var compWidth: Int = 0

    var compHeight: Int = 0

    var resstates = ArrayList<AEResourceState>()

    var md5ToFile = ArrayList<Pair<String, String>>()


}
