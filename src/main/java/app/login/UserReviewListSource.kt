/*
 * Fetches one page of common resources of one type from api/comonres/userreviewlist. The type is
 * sent as resType, with a capital T, beside from, count and stamp. The reply is parsed with
 * CommonResListType's generic type.
 */
package app.login

import com.elrirel.data.MyHttpResList
import com.elrirel.network.HttpManage
import layout.ae.goods.data.AECommonResource

internal class UserReviewListSource(private val resType: String?) :
        PagedDataSource.PageLoader<AECommonResource> {
    override fun load(from: Int, count: Int, stamp: Long,
                      callback: HttpManage.SimpleCallback<MyHttpResList<AECommonResource>>) {
        val params = HashMap<String?, String?>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        params["resType"] = resType
        val type = CommonResListType().type
        HttpManage.getInstance().getJsonWithParams("api/comonres/userreviewlist", params, type, callback)
    }

}
