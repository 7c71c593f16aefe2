/*
 * Holds one promotion record: the buyer's payment and the promoter's commission, both as Long,
 * plus buyer information and text about the goods.
 */
package layout.user

import com.elrirel.data.TYResourceIdentity
import com.elrirel.data.TYUserPublicInfo

class UserPromoteRecord : TYResourceIdentity() {
    // 用户付款
    var UserRealPayMoney : Long = 0
    // 推广员佣金
    var PromoterCommission : Long = 0
    // 购买者
    var WhoBuy : TYUserPublicInfo? = null
    // 购买内容
    var GoodsName : String? = null
    var PromoteDesc: String? = null
}
