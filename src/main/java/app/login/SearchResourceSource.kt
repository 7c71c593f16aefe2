/*
 * Runs one page of a resource search for PagedDataSource. The keywords, a single resource type,
 * the keyword flag and the paging window are set on a fresh SearchItem and posted to
 * api/search/aeres. The reply is parsed with SearchResultType's generic type, and the stamp is not
 * sent.
 */
package app.login

import com.elrirel.data.MyHttpResList
import com.elrirel.network.HttpManage
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.modes.SearchItem

internal class SearchResourceSource(private val keywords: String,
                                    private val resType: String,
                                    private val isKeyword: Boolean) : PagedDataSource.PageLoader<AECommonResource> {
    override fun load(from: Int, count: Int, stamp: Long,
                      callback: HttpManage.SimpleCallback<MyHttpResList<AECommonResource>>) {
        val item = SearchItem()
        item.Count = count
        item.From = from
        item.Keywords = keywords
        item.ResTypes.add(resType)
        item.IsKeyword = isKeyword
        val type = SearchResultType().type
        HttpManage.getInstance().postWithStatusCallback(
                "api/search/aeres", item, type, callback)
    }
}
