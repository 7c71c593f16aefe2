/*
 * Handles the server reply to deleting a bought template record. A failure is logged and reported
 * to the caller as false. A success clears the repository's bought-template cache and reports
 * true. Both outcomes reach the caller through ActionCallback on the UI thread.
 */
package app.login

import db.TemplateRepository
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import app.callback.ActionCallback
import layout.ae.goods.template.AETemplateItem
import app.util2.AppLogger
import app.util2.ThreadPools

internal class AetBoughtDeleteCallback(
        private val item: AETemplateItem?, private val repo: TemplateRepository,
        private val callback: ActionCallback<Boolean>?) : HttpManage.SimpleCallback<MyHttpReturnValue<Boolean?>?> {
    override fun onError(res: TYJsonStatusRes?) {
        AppLogger.error(TemplateStates.getModuleName(), "failed to deleteAETemplateBoughtRecord,$res")
        ThreadPools.runOnUiThread { completeFailedDelete(callback) }
    }

    override fun onSuccess(data: MyHttpReturnValue<Boolean?>?) {
        // A null or not-ok reply is handed to onError, which accepts it as a TYJsonStatusRes. It
        // then takes the same logging and false path as a transport error.
        if (data == null || !data.isOk) {
            onError(data)
            return
        }
        AppLogger.error(TemplateStates.getModuleName(),
                "delete ae bought list succeed,:" + item!!.resId + ",title:" + item.title)
        repo.clearBoughtTemplateCache()
        ThreadPools.runOnUiThread { completeDelete(callback) }
    }

    private fun completeFailedDelete(callback: ActionCallback<Boolean>?) {
        // The caller gets false here; it can tell failure from success by this value.
        callback!!.doAction(false)
    }

    private fun completeDelete(callback: ActionCallback<Boolean>?) {
        callback!!.doAction(true)
    }

}
