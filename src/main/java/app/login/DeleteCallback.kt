/*
 * Only logs the outcome of a delete request. onSuccess logs success without checking the reply's
 * status or value, and no caller is notified.
 */
package app.login

import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import app.util2.AppLogger

internal class DeleteCallback : HttpManage.SimpleCallback<MyHttpReturnValue<Int?>?> {
    override fun onError(res: TYJsonStatusRes?) {
        AppLogger.error(TemplateStates.getModuleName(), "failed to delete,$res")
    }

    override fun onSuccess(data: MyHttpReturnValue<Int?>?) {
        AppLogger.error(TemplateStates.getModuleName(), "delete success")
    }
}
