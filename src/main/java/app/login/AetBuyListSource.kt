/*
 * Fetches one page of bought templates for PagedDataSource. It sends from, count and stamp as
 * query strings to api/aetemp/buylist, and the JSON is parsed with AetBuyListType's generic type
 * into the caller's callback.
 */
package app.login

import com.elrirel.data.MyHttpResList
import com.elrirel.network.HttpManage
import layout.ae.goods.template.AETemplateItem

internal class AetBuyListSource :
        PagedDataSource.PageLoader<AETemplateItem> {
    override fun load(from: Int, count: Int, stamp: Long,
                      callback: HttpManage.SimpleCallback<MyHttpResList<AETemplateItem>>) {
        val params = HashMap<String?, String?>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        val type = AetBuyListType().type
        HttpManage.getInstance().getJsonWithParams("api/aetemp/buylist", params, type, callback)
    }
}
