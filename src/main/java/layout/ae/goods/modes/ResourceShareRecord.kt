/*
 * Open, serializable record of one shared resource: who shared it, user and commission totals, and
 * optional preview and title.
 */
package layout.ae.goods.modes

import com.elrirel.data.TYResourceIdentity

import java.io.Serializable

open class ResourceShareRecord : TYResourceIdentity(), Serializable {
    var sharedResourceId = ""
    var whoShare = ""
    var totalUser: Long = 0
    var totalComission: Long = 0
    var previewUri: String? = null
    var title: String? = null
}
