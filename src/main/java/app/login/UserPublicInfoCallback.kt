/*
 * Turns a user public-info reply into a ResultCallback call. Success passes true with the value
 * converted by toUserPublicAllInfo. A transport error, a null reply or a not-ok reply each pass
 * false with null. No thread switch is made here, so the callback runs on the thread that delivers
 * the reply.
 */
package app.login

import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import callback.ResultCallback
import layout.ae.goods.modes.RemoteUserPubRes
import layout.ae.goods.modes.UserPublicAllInfo
import app.util2.AppLogger

internal class UserPublicInfoCallback(
        private val callback: ResultCallback<Boolean, UserPublicAllInfo?>?) : HttpManage.SimpleCallback<MyHttpReturnValue<RemoteUserPubRes?>?> {
    override fun onError(res: TYJsonStatusRes?) {
        AppLogger.error(TemplateStates.getModuleName(), "failed to get user public info,$res")
        callback!!.onResult(false, null)
    }

    override fun onSuccess(data: MyHttpReturnValue<RemoteUserPubRes?>?) {
        if (data != null && data.isOk) {
            callback!!.onResult(true, data.value!!.toUserPublicAllInfo())
        } else {
            AppLogger.error(TemplateStates.getModuleName(), "failed to get user public info,$data")
            callback!!.onResult(false, null)
        }
    }
}
