/*
 * Logs a user in with data from an external provider and adapts the network listener to the
 * caller's result listener. Progress reports are ignored, and a failure goes straight to onFailed.
 * On success the caller is notified first; then the "UserLogOn" notification is posted, VIP status
 * is checked, and the login is recorded with the provider and user id. The returned handle comes
 * from LoginSessionManager and may be null.
 */
package app.login

import analytics.AnalyticsTracker
import analytics.NotificationCenter
import app.apprentice.UserDataLayer
import app.emoji.TaskHandle
import com.elrirel.data.TYExternalLoginData
import com.elrirel.data.TYUserPublicInfo
import com.elrirel.mode.EmojiDataLayer
import com.elrirel.network.HttpManage

object ChineseLoginKt {

internal val loginType = "ChineseLogin"

@JvmStatic
fun loginWithExternalData(
    data: TYExternalLoginData,
    callback: EmojiDataLayer.ResultListener<TYUserPublicInfo>
): TaskHandle? {
    return LoginSessionManager.loginExternal(data,
        object : HttpManage.TransferListener<TYUserPublicInfo> {
            override fun onProgress3(
                url: String?,
                contentLength: Long,
                receivedBytes: Long
            ) {
                // do nothing
            }

            override fun onError(status: HttpManage.eTYNetworkStatus?, ex: Exception?) {
                callback?.onFailed(status, ex, 1)
            }

            override fun onSuccess(res: TYUserPublicInfo?) {
                callback?.onFinish(res, 1)
                NotificationCenter.postNotification("UserLogOn", null)
                UserDataLayer.checkVipStatus()
                AnalyticsTracker.trackLogin(data.provider, data.userId)
            }

        })
}
}
