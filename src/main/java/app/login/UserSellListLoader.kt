/*
 * Loads one page of templates from the sell list of user userId. It sends from, count, stamp and
 * userid, and hands the parsed MyHttpResList of AETemplateItem directly to the caller's callback.
 */
package app.login

import com.elrirel.data.MyHttpResList
import com.elrirel.network.HttpManage
import app.login.PagedDataSource.PageLoader
import layout.ae.goods.template.AETemplateItem

//用户自己卖出的资源列表
class UserSellListLoader(val userId:String):PageLoader<AETemplateItem>{
    override fun load(
        from: Int,
        count: Int,
        stamp: Long,
        callback: HttpManage.SimpleCallback<MyHttpResList<AETemplateItem>>
    ) {
        val params = HashMap<String, String>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        params["userid"] = userId
        val type = UserSellListType().type
        HttpManage.getInstance().getJsonWithParams("api/aetemp/userselllist", params, type, callback)
    }
}
