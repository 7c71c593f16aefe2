/*
 * Fetches one page of common resources of one type in a category. The hot category, as judged by
 * TemplateStates, and any plain category go to the hot list endpoint. The newest category goes to
 * the new list endpoint. Both special categories send "#" as cata.
 */
package app.login

import com.elrirel.data.MyHttpResList
import com.elrirel.network.HttpManage
import layout.ae.goods.data.AECommonResource

internal class CommonResourceCatalogSource(private val restype: String?,
                                           private val cata: String?) : PagedDataSource.PageLoader<AECommonResource> {
    override fun load(from: Int, count: Int, stamp: Long,
                      callback: HttpManage.SimpleCallback<MyHttpResList<AECommonResource>>) {
        val params = HashMap<String?, String?>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        params["restype"] = restype
        var cataurl = "api/comonres/hotlist"
        // A null category is tested as an empty string. If neither check matches it, null is put
        // as cata.
        if (TemplateStates.isHotCategory(cata ?: "")) {
            //hot list
            params["cata"] = "#"
        } else if (TemplateStates.isNewestCategory(cata ?: "")) {
            //new list
            cataurl = "api/comonres/newlist"
            params["cata"] = "#"
        } else {
            params["cata"] = cata
        }
        val type = CommonResourceCatalogType().type
        HttpManage.getInstance().getJsonWithParams(cataurl, params, type, callback)
    }

}
