/*
 * Fetches one page of trade records for a single resource from api/comonres/selllistrecords. It
 * sends the paging values and resId as query parameters and parses the reply with
 * TradeRecordType's generic type into the callback.
 */
package app.login

import com.elrirel.data.MyHttpResList
import com.elrirel.network.HttpManage
import layout.ae.goods.modes.ResourceTradeRecord

internal class TradeRecordSource(private val resId: String?) :
    PagedDataSource.PageLoader<ResourceTradeRecord> {
    override fun load(
        from: Int, count: Int, stamp: Long,
        callback: HttpManage.SimpleCallback<MyHttpResList<ResourceTradeRecord>>
    ) {
        val params = HashMap<String, String?>()
        params["from"] = from.toString() + ""
        params["count"] = count.toString() + ""
        params["stamp"] = stamp.toString() + ""
        params["resId"] = resId
        val type = TradeRecordType().type
        HttpManage.getInstance().getJsonWithParams(
                "api/comonres/selllistrecords", params, type, callback
        )
    }
}
