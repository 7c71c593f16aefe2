package app.login

import db.TemplateRepository
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import app.callback.ActionCallback
import layout.ae.goods.template.AETemplateItem
import app.util2.AppLogger
import app.util2.ThreadPools

/**
 * Removes one share record; on success the repository is told first, then the caller on the UI
 * thread.
 */
internal class AetShareDeleteCallback(
    private val item: AETemplateItem?, private val repo: TemplateRepository,
    private val callback: ActionCallback<Boolean>?
) :
    HttpManage.SimpleCallback<MyHttpReturnValue<Boolean?>?> {
    override fun onError(res: TYJsonStatusRes?) {
        AppLogger.error(
            TemplateStates.getModuleName(),
            "failed to deleteAETemplateBoughtRecord,$res"
        )
        // The caller is reached on the UI thread after a failure too, and is told of the failure.
        ThreadPools.runOnUiThread { completeFailedShareDelete(callback) }
    }

    override fun onSuccess(data: MyHttpReturnValue<Boolean?>?) {
        if (data == null || !data.isOk) {
            onError(data)
            return
        }
        AppLogger.error(
            TemplateStates.getModuleName(),
            "delete ae share list succeed,:" + item!!.resId + ",title:" + item.title
        )
        // Shares the same repository notice as the bought-record delete, so both kinds of removal
        // update the same state.
        repo.clearBoughtTemplateCache()
        ThreadPools.runOnUiThread { completeShareDelete(callback) }
    }

    private fun completeFailedShareDelete(callback: ActionCallback<Boolean>?) {
        // The caller gets false here, so it can tell failure from success by this value.
        callback!!.doAction(false)
    }

    private fun completeShareDelete(callback: ActionCallback<Boolean>?) {
        callback!!.doAction(true)
    }

}
