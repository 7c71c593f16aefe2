/*
 * Fetches one page of common resources of one type that a given user sells, from
 * api/comonres/userselllist. Restype and userId travel as query parameters beside the paging
 * values, and the reply is parsed with SellListType's generic type.
 */
package app.login

import com.elrirel.data.MyHttpResList
import com.elrirel.network.HttpManage
import layout.ae.goods.data.AECommonResource

internal class SellListSource(private val restype: String?,
                              private val userId: String?) : PagedDataSource.PageLoader<AECommonResource> {
    override fun load(from: Int, count: Int, stamp: Long,
                      callback: HttpManage.SimpleCallback<MyHttpResList<AECommonResource>>) {
        val params = HashMap<String?, String?>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        params["restype"] = restype
        params["userId"] = userId //special user's id
        val type = SellListType().type
        HttpManage.getInstance().getJsonWithParams("api/comonres/userselllist", params, type,
                callback)
    }
}
