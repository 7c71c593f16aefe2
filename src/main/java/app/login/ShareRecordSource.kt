/*
 * Fetches one page of resource share records from api/aetemp/usersharerecordlist for
 * PagedDataSource. It sends from, count and stamp as query strings and parses the JSON with
 * ShareRecordType's generic type into the callback.
 */
package app.login

import com.elrirel.data.MyHttpResList
import com.elrirel.network.HttpManage
import layout.ae.goods.modes.ResourceShareRecord

internal class ShareRecordSource : PagedDataSource.PageLoader<ResourceShareRecord> {
    override fun load(from: Int, count: Int, stamp: Long,
                      callback: HttpManage.SimpleCallback<MyHttpResList<ResourceShareRecord>>) {
        val params = HashMap<String?, String?>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        val type = ShareRecordType().type
        HttpManage.getInstance().getJsonWithParams("api/aetemp/usersharerecordlist", params, type,
                callback)
    }
}
