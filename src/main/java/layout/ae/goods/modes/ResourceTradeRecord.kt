/*
 * Records one resource trade: transaction and resource ids, the paying, selling, using and sharing
 * users, the buyer's total cost and per-party money amounts, all defaulting to null or zero.
 */
package layout.ae.goods.modes

import com.elrirel.data.TYResourceIdentity
import com.elrirel.data.TYUserPublicInfo

// ResourceTradeRecord stands for one trade record
class ResourceTradeRecord : TYResourceIdentity() {
    var clientTransId: String? = null
    var tradeResId: String? = null
    var whoPaid: TYUserPublicInfo? = null
    var whoSell: TYUserPublicInfo? = null
    var whoUse: TYUserPublicInfo? = null
    var fromWhoShare: TYUserPublicInfo? = null
    var buyerTotalCost: Int = 0
    var platformMoney: Int = 0
    var sharerMoney: Int = 0
    var authorMoney: Int = 0
    var sellerMasterMoney: Int = 0
    var sellerMasterOfMasterMoney: Int = 0
    var paidMasterMoney: Int = 0
    var paidMasterOfMasterMoney: Int = 0
}
