/*
 * Stores the category list fetched for resource resId under cacheKey and logs what changed. Errors
 * are only logged, and no caller is notified.
 */
package app.login

import db.TemplateRepository
import com.elrirel.data.CatagoryItem
import com.elrirel.data.MyHttpReturnValueWithStamp
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import app.util2.AppLogger

class CatagoriesCallback(val repository:TemplateRepository,
    val cacheKey:String,
    val resId:String
) : HttpManage.SimpleCallback<MyHttpReturnValueWithStamp<List<CatagoryItem>>> {
    override fun onError(res: TYJsonStatusRes?) {
        if (res != null) {
            AppLogger.error(LogTag.getModuleName(), "failed load catas:${res}")
        }
    }

     override fun onSuccess(data: MyHttpReturnValueWithStamp<List<CatagoryItem>>?) {
        if (data == null || !data.isOk) {
            AppLogger.error(LogTag.getModuleName(), "failed to load CommonResCatas catas,return null")
            return
        }
        // An ok response with a non-empty list replaces the cache entry and logs its stamp and
        // category ids; for example, ids 3 and 7 are logged as 3,7.
        if (data != null && data.isOk && data.value != null && data.value.size > 0) {
            val cache = data.toCacheData()
            repository.putCache(cacheKey, cache)
            AppLogger.error(LogTag.getModuleName(), "remote return catagories for res:${resId} ,stamp:${cache.stamp},new catadata:${cache.data?.map { it.cataId }?.joinToString (",")}")
        } else {
            AppLogger.error(LogTag.getModuleName(), "res:${resId} catagory is same with server")
        }
    }
}
