/*
 * Caches a freshly loaded list of template categories under cacheKey. Failures are only logged,
 * and no caller is notified.
 */
package app.login

import db.TemplateRepository
import com.elrirel.data.CatagoryItem
import com.elrirel.data.MyHttpReturnValueWithStamp
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import app.util2.AppLogger

class AETemplateCatagoriesCallback (val repository:TemplateRepository,val cacheKey:String) : HttpManage.SimpleCallback<MyHttpReturnValueWithStamp<List<CatagoryItem>>> {
    override fun onError(res: TYJsonStatusRes?) {
        if (res != null) {
            AppLogger.error(LogTag.getModuleName(), "failed load catas:${res}")
        }
    }

    override fun onSuccess(data: MyHttpReturnValueWithStamp<List<CatagoryItem>>?) {
        if (data == null || !data.isOk) {
            AppLogger.error(LogTag.getModuleName(), "failed to load aetemplate catas,return null")
            return
        }
        // Only an ok response with at least one category overwrites the cache, so an empty list
        // keeps the categories cached before.
        if (data != null && data.isOk && data.value != null && data.value.size > 0) {
            val cache = data.toCacheData()
            repository.putCache(cacheKey, cache)
        }
    }
}
