/*
 * Fetches one page of the resources the user liked, filtered by resType. The parsed MyHttpResList
 * goes straight to the caller's callback; this loader adds no post-processing and no thread
 * switch.
 */
package app.login

import com.elrirel.data.MyHttpResList
import com.elrirel.network.HttpManage
import app.login.PagedDataSource.PageLoader
import layout.ae.goods.data.AECommonResource

class LikedResourceLoader( val resType:String) : PageLoader<AECommonResource> {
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
        params["resType"] = resType
        val type = LikedResourceListType().type
        HttpManage.getInstance().getJsonWithParams("api/comonres/likelist", params, type, callback)
    }

}
