/*
 * Receives decode data from the server, caches it in the repository under cacheKey and passes the
 * outcome to the ActionCallback on the main thread. Errors are logged and turned into failed
 * results.
 */
package app.login

import db.TemplateRepository
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import app.util2.AppLogger
import app.util2.ThreadPools
import app.callback.ActionCallback

/**
 * Call after fetch decodeData from server
 */
class DecodeDataCallback( val repository:TemplateRepository,
                         val cacheKey:String, val callback: ActionCallback<MyHttpReturnValue<String>>)
    : HttpManage.SimpleCallback<MyHttpReturnValue<String>> {
    override fun onError(res: TYJsonStatusRes?) {
        AppLogger.error(LogTag.getModuleName(), "failed to get decode data:${res}")
        val r = MyHttpReturnValue<String>()
        if (res != null) {
            // The error's own status goes into the result, rather than the generic failure used
            // when res is null.
            r.setStatus(res)
        }  else {
            r.setFail()
        }
        ThreadPools.postOnMain {
            callback.doAction(r)
        }
    }
    override fun onSuccess(data: MyHttpReturnValue<String>?) {
        if (data != null && data.isOk) {
            val str = data.value
            //cache decode data!
            repository.saveDecodePwdRes(cacheKey, str)
            ThreadPools.postOnMain {
                callback.doAction(data)
            }
        } else {
            //code应该检查下，服务器错误/网络错误
            AppLogger.error(LogTag.getModuleName(), "failed to get decode data:${data}")
            // A non-ok response is replaced by a generic failure, so its own status does not reach
            // the callback.
            val r =  MyHttpReturnValue<String>()
            r.setFail()
            ThreadPools.postOnMain {
                callback.doAction(r)
            }
        }
    }
}
