/*
 * Turns a paged list of raw search strings into a list of HotTerm. For each string it adds the
 * primary key, the secondary key and the string itself, skipping any term already present. Stamp,
 * baseUrl and totalCount are copied over, and the result or the error is forwarded to the wrapped
 * callback.
 */
package app.login

import com.elrirel.data.MyHttpResList
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import app.util2.SearchKeyUtil
import layout.ae.goods.modes.HotTerm

/**
 * search key需要拆分为primary key和secondary key，加入到搜索key列表
 */
class HotTermsCallback(val callback: HttpManage.SimpleCallback<MyHttpResList<HotTerm>>) : HttpManage.SimpleCallback<MyHttpResList<String>> {
    override fun onError(res: TYJsonStatusRes?) {
        callback.onError(res)
    }

    override fun onSuccess(data: MyHttpResList<String>?) {
        val newList  = MyHttpResList<HotTerm>()
        newList.resList = ArrayList<HotTerm>()
        if (data!!.isOk) {
            newList.stamp = data.stamp
            newList.baseUrl = data.baseUrl
            newList.totalCount = data.totalCount
            // Example: for a string X whose primary key is P and secondary key is S, the list
            // grows by P, S, X in that order. A later string with the same P adds only its new
            // terms. X is not added again if it equals P or S. The secondary key is only tried
            // when P is non-empty.
            for (item in data.resList) {
                //find primaryKey and secondaryKey
                val primaryKey = SearchKeyUtil.primaryKey(item)
                if (primaryKey.isNotEmpty()) {
                    val find =  newList.resList.find { it.term == primaryKey}
                    if (find == null) {
                        newList.resList.add(HotTerm(primaryKey))
                    }
                    val secondaryKey =  SearchKeyUtil.secondaryKey(item)
                    if (secondaryKey.isNotEmpty()) {
                        val find = newList.resList.find { it.term == secondaryKey}
                        if (find == null) {
                            newList.resList.add(HotTerm(secondaryKey))
                        }
                    }
                }
                var tn:HotTerm? = null
                for ( s in newList.resList) {
                    if (s.term == item) {
                        tn = s
                        break
                    }
                }
                if (tn == null) {
                    newList.resList.add(HotTerm(item))
                }
            }
            callback.onSuccess(newList)
        } else {
            callback.onError(data)
        }
    }
}
