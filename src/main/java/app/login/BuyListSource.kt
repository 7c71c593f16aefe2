/*
 * Fetches one page of bought common resources of a given resource type from api/comonres/buylist.
 * The paging values and restype are sent as query parameters, and the JSON is parsed with
 * BuyListType's generic type into the caller's callback.
 */
package app.login

import com.elrirel.data.MyHttpResList
import com.elrirel.network.HttpManage
import layout.ae.goods.data.AECommonResource

internal class BuyListSource(private val restype: String?) :
        PagedDataSource.PageLoader<AECommonResource> {
    override fun load(from: Int, count: Int, stamp: Long,
                      callback: HttpManage.SimpleCallback<MyHttpResList<AECommonResource>>) {
        val params = HashMap<String?, String?>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        params["restype"] = restype
        val type = BuyListType().type
        HttpManage.getInstance().getJsonWithParams("api/comonres/buylist", params, type, callback)
    }
}
