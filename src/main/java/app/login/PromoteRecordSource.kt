/*
 * Fetches one page of promotion records from api/goods/promoterecords for PagedDataSource. It
 * sends from, count and stamp as query strings and parses the JSON with PromoteRecordType's
 * generic type into the callback.
 */
package app.login

import com.elrirel.data.MyHttpResList
import com.elrirel.network.HttpManage
import layout.user.UserPromoteRecord

internal class PromoteRecordSource :
    PagedDataSource.PageLoader<UserPromoteRecord> {
    override fun load(
        from: Int, count: Int, stamp: Long,
        callback: HttpManage.SimpleCallback<MyHttpResList<UserPromoteRecord>>
    ) {
        val params = HashMap<String, String>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        val type = PromoteRecordType().type
        HttpManage.getInstance().getJsonWithParams(
            "api/goods/promoterecords",
            params, type, callback
        )
    }
}
