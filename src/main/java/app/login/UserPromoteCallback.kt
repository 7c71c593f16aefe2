/*
 * Passes the user promote result, a Long value, to the ActionCallback on the UI thread. On error
 * it logs and delivers a new result built from the error status. On success it passes data through
 * unchanged, even when it is null or not ok.
 */
package app.login

import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import app.util2.AppLogger
import app.util2.ThreadPools
import app.callback.ActionCallback

class UserPromoteCallback(val callback: ActionCallback<MyHttpReturnValue<Long>>) : HttpManage.SimpleCallback<MyHttpReturnValue<Long>> {
    override fun onError(res: TYJsonStatusRes?) {
        AppLogger.error(LogTag.getModuleName(), "failed to get user promote info,${res}")
        //code应该检查下，服务器错误/网络错误
        val r =   MyHttpReturnValue<Long>()
        r.setStatus(res)
        ThreadPools.runOnUiThread {
            callback.doAction(r)
        }
    }

    override fun onSuccess(data: MyHttpReturnValue<Long>?) {
        //Delegate to UI thread
        ThreadPools.runOnUiThread {
            callback.doAction(data)
        }
    }
}
