/*
 * Handles a server reply that carries a string value. On success the value is saved in the
 * repository under the key, and the reply itself is passed on. On any failure a fresh
 * MyHttpReturnValue marked failed is passed instead. Every outcome reaches the caller through
 * ActionCallback, posted to the main thread.
 */
package app.login

import db.TemplateRepository
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import app.callback.ActionCallback
import app.util2.AppLogger
import app.util2.ThreadPools

internal class DecodedValueCallback(
        private val repo: TemplateRepository,
        private val key: String, private val callback: ActionCallback<MyHttpReturnValue<String>>?) : HttpManage.SimpleCallback<MyHttpReturnValue<String>?> {
    override fun onError(res: TYJsonStatusRes?) {
        AppLogger.error(TemplateStates.getModuleName(), "failed to get decode data:$res")
        // For a transport error, the new result keeps the server's status when one is given.
        // Without one, the result is only marked failed.
        val value: MyHttpReturnValue<String> = MyHttpReturnValue<String>()
        if (res != null) {
            value.setStatus(res)
        } else {
            value.setFail()
        }
        ThreadPools.postOnMain { dispatchFailure(callback, value) }
    }

    override fun onSuccess(data: MyHttpReturnValue<String>?) {
        if (data != null && data.isOk) {
            //save this value
            val value: String? = data.value
            repo.saveDecodePwdRes(key, value)
            ThreadPools.postOnMain { dispatchSuccess(callback, data) }
        } else {
            //failed to get return value
            AppLogger.error(TemplateStates.getModuleName(), "failed to get decode data:$data")
            // A null or not-ok reply is not passed on; the caller gets a new failed result that
            // carries none of the reply's status.
            val value: MyHttpReturnValue<String> = MyHttpReturnValue<String>()
            value.setFail()
            ThreadPools.postOnMain { dispatchEmptyFailure(callback, value) }
        }
    }

    private fun dispatchFailure(action: ActionCallback<MyHttpReturnValue<String>>?,
                                value: MyHttpReturnValue<String>) {
        action!!.doAction(value)
    }

    private fun dispatchSuccess(action: ActionCallback<MyHttpReturnValue<String>>?,
                                value: MyHttpReturnValue<String>?) {
        action!!.doAction(value)
    }

    private fun dispatchEmptyFailure(action: ActionCallback<MyHttpReturnValue<String>>?,
                                     value: MyHttpReturnValue<String>) {
        action!!.doAction(value)
    }

}
