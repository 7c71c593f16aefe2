/*
 * Fetches one page of common resources on sale, filtered by resType, and passes the parsed
 * MyHttpResList directly to the caller's callback.
 */
package app.login

import com.elrirel.data.MyHttpResList
import com.elrirel.network.HttpManage
import app.login.PagedDataSource.PageLoader
import layout.ae.goods.data.AECommonResource

class SellCommonResLoader(val resType: String) : PageLoader<AECommonResource> {
    override fun load(
        from: Int,
        count: Int,
        stamp: Long,
        callback: HttpManage.SimpleCallback<MyHttpResList<AECommonResource>>
    ) {
        val params = HashMap<String, String>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        // This endpoint receives the type under the all-lowercase key restype, unlike the resType
        // key sent by the liked and rejected loaders.
        params["restype"] = resType
        val type = SellCommonResListType().type
        HttpManage.getInstance().getJsonWithParams("api/comonres/selllist", params, type, callback)
    }
}
