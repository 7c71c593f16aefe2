/*
 * Saves a successful category-list reply into the repository cache under the given key, converted
 * with its stamp by toCacheData. Error replies are logged, except a null one. No caller callback
 * exists, so the cache is the only result.
 */
package app.login

import db.TemplateRepository
import com.elrirel.data.CachedHttpData
import com.elrirel.data.CatagoryItem
import com.elrirel.data.MyHttpReturnValueWithStamp
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import app.util2.AppLogger

internal class CatalogLoadCallback(private val repo: TemplateRepository,
                                   private val key: String?) : HttpManage.SimpleCallback<MyHttpReturnValueWithStamp<List<CatagoryItem?>?>?> {
    override fun onError(res: TYJsonStatusRes?) {
        if (res != null) {
            AppLogger.error(TemplateStates.getModuleName(), "failed load catas:$res")
        }
    }

    override fun onSuccess(data: MyHttpReturnValueWithStamp<List<CatagoryItem?>?>?) {
        if (data != null && data.isOk) {
            //success
            val res = data.value
            // Only a non-empty list is written, so an ok reply with no categories leaves the cache
            // untouched.
            if (res != null && res.size > 0) {
                val catas: CachedHttpData<List<CatagoryItem?>?>? = data.toCacheData()
                repo.putCache(key!!, catas)
            }
        } else {
            AppLogger.error(TemplateStates.getModuleName(), "failed to load aetemplate catas,return null")
        }
    }

}
