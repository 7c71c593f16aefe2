/*
 * Requests one page of hot search terms with the given stamp, from and count. It wraps the
 * caller's callback in HotTermsCallback, so the raw strings arrive as deduplicated HotTerm
 * entries.
 */
package app.login

import com.elrirel.data.MyHttpResList
import com.elrirel.network.HttpManage
import app.login.PagedDataSource.PageLoader
import layout.ae.goods.modes.HotTerm

class HotTermsLoader : PageLoader<HotTerm> {
    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<HotTerm>>) {
        val params = HashMap<String, String>()
        params["stamp"] = stamp.toString()
        params["from"] = from.toString()
        params["count"] = count.toString()
        val type = HotTermsListType().type
        HttpManage.getInstance().getJsonWithParams("api/search/hotterms",params,type, HotTermsCallback(callback))
    }
}
