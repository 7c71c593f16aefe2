/*
 * Copies a user's picture from a given URL into the app's storage and records the new address on
 * the user's profile. uploadUserPic runs the work on the network pool, with at most one run at a
 * time per uid. downloadUserPic fetches the bitmap, saves it to the cache and uploads it.
 * onUserPicUploaded then writes the returned address into the logged-in user's info and calls
 * updateUserInfo, which submits the request to the account endpoint. When the server answers true,
 * UserInfoUpdateCallback copies the profile fields into the saved login config under its lock,
 * posts UserInfoChangedNotification, and then forwards the result to the caller's listener.
 */
package app.login

import app.login.LogTag.getTag
import app.config.MakerHub
import app.emoji.TaskHandle
import app.util2.AppLogger
import app.util2.BitmapUtils
import app.util2.ThreadPools
import analytics.NotificationCenter
import analytics.ProfileKeys
import com.google.gson.reflect.TypeToken
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYHttpConfig
import com.elrirel.data.TYLoginReturnData
import com.elrirel.data.TYUserPublicInfo
import com.elrirel.mode.EmojiDataLayer
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import java.lang.reflect.Type

object UserPicUploader {
    /**
     * Holds each uid that has a job running. Only key presence matters, and every access
     * synchronizes on the map itself.
     */
    @JvmField
    var uploadingUids: MutableMap<String,Boolean> =HashMap()
    /**
     * Runs on the caller's thread. A null bitmap ends the call quietly, and any exception is
     * logged rather than thrown. The upload is async, so this method returns before the profile
     * update happens.
     */
    fun downloadUserPic(url: String?) {
        try {
            val context = MakerHub.getApplication()
            AppLogger.error(getTag(), "开始下载用户图像")
            val bitmap = BitmapUtils.downloadBitmap(url)
            if (bitmap != null) {
                // Each call writes the same cache file name, replacing the file from the previous
                // call.
                val tempPath = FileUtils.joinFilePath(context.cacheDir.absolutePath, "userpic.png")
                BitmapUtils.saveAsPng(tempPath, bitmap)
                AppLogger.error(getTag(), "下载成功，并开始上传")
                EmojiDataLayer.uploadFileAsync(tempPath, "png") { suc: Boolean, fileAddress: String? ->
                    onUserPicUploaded(suc, fileAddress)
                }
            }
        } catch (e: Exception) {
            AppLogger.logException(getTag(), e)
        }
    }

    /**
     * Failure only logs. Success needs logged-in user info, since the !! throws otherwise, and
     * changes that object's image URL before sending it with ProfileKeys.imageKey as the updated
     * field.
     */
    private fun onUserPicUploaded(suc: Boolean, fileAddress: String?) {
        AppLogger.error(getTag(), "上传图像文件,suc:%s,address:%s", suc.toString(), fileAddress)
        if (suc) {
            val userinfo = HttpManage.getInstance().userLoginProvider.getUserInfo()!!
            userinfo.userImageUrl = fileAddress
            updateUserInfo(userinfo, ProfileKeys.imageKey, UserPicUpdateCallback())
        }
    }


    /**
     * Only logs the outcome. A null res or a false value counts as failure.
     */
    class UserPicUpdateCallback : EmojiDataLayer.ResultListener<MyHttpReturnValue<Boolean>> {
        override fun onFinish(
            res: MyHttpReturnValue<Boolean>?,
            calltime: Int
        ) {
            if (res != null && res.value) {
                AppLogger.error(getTag(), "更新用户图像成功")
            } else {
                AppLogger.error(getTag(), "更新用户图像失败,%s", res.toString())
            }
        }

        override fun onProgress(
            url: String?,
            total: Long,
            recieved: Long,
            calltime: Int
        ) {
        }

        override fun onFailed(
            status: HttpManage.eTYNetworkStatus?,
            ex: Exception?,
            calltime: Int
        ) {
            AppLogger.error(getTag(), "更新用户图像失败,%s", ex)
        }

    }

    /**
     * The check and the mark happen inside one synchronized block, so two calls with the same uid
     * cannot both pass, and the second one returns at once without queuing. The finally block
     * frees the uid as soon as downloadUserPic returns. Because the upload is async, the guard
     * covers the download and save but not the upload or the profile update.
     */
    fun uploadUserPic(uid: String,userPic: String?) {
        synchronized(uploadingUids){
            if(uploadingUids[uid]!=null){
                return
            }
            uploadingUids[uid]=true
        }
        ThreadPools.executeOnNetworkPool {
            try {
                downloadUserPic(userPic)
            } finally {
                synchronized(uploadingUids) {
                    uploadingUids.remove(uid)
                }
            }
        }
    }

    /**
     * 更新用户信息
     *
     * @param updatefields 要更新的字段
     */
    fun updateUserInfo(
        userInfo: TYUserPublicInfo,
        updatefields: String,
        callback: EmojiDataLayer.ResultListener<MyHttpReturnValue<Boolean>>
    ): TaskHandle? {
        // Only the fields name goes into the form data; userInfo is passed to submitRequest
        // separately.
        val formdata = HashMap<String, String>(2)
        formdata["fields"] = updatefields
        // The anonymous TypeToken subclass keeps the generic argument, so the response is parsed
        // as MyHttpReturnValue<Boolean> rather than as a raw type.
        val type: Type = object : TypeToken<MyHttpReturnValue<Boolean>>() {}.type
        val l = UserInfoUpdateCallback(
            "api/Account/upui2",
            callback,
            userInfo
        )
        val executor = HttpManage.getInstance().smallExecutor
        return HttpManage.getInstance().submitRequest(
            executor, "api/Account/upui2",
            "account.upui", userInfo, formdata, l, true, type, null
        )
    }

    /**
     * Adapts HttpManage transfer events to the caller's ResultListener and always passes 1 as
     * calltime. A null callback turns every forward into a no-op.
     */
    private class UserInfoUpdateCallback  constructor(
        private val apiPath: String,
        private val callback: EmojiDataLayer.ResultListener<MyHttpReturnValue<Boolean>>?,
        private val userInfo: TYUserPublicInfo
    ) : HttpManage.TransferListener<MyHttpReturnValue<Boolean>> {
        override fun onProgress3(
            url: String?,
            allBytes: Long,
            recievedBytes: Long
        ) {
            if (callback != null) {
                callback.onProgress(url, allBytes, recievedBytes, 1)
            }
        }

        override fun onError(
            status: HttpManage.eTYNetworkStatus?,
            ex: Exception?
        ) {
            if (callback != null) {
                callback.onFailed(status, ex, 1)
            }
        }

        override fun onSuccess(
            res: MyHttpReturnValue<Boolean>?
        ) {
            // The local config changes only when the server answered true. In either case, the
            // caller's onFinish runs afterwards with the raw result.
            if (res != null && res.value) {
                //更新配置中的数据、
                val loginSessionManager = LoginSessionManager
                val lock = loginSessionManager.getLock()
                // Creating a missing config or missing login data, writing the five fields and
                // saving all happen under the session lock. Other code that synchronizes on that
                // lock therefore sees none of these changes or all of them.
                synchronized(lock) {
                    if (loginSessionManager.getConfig() == null) {
                        loginSessionManager.setConfig(TYHttpConfig())
                    }
                    if (loginSessionManager.getConfig()!!.loginData == null) {
                        loginSessionManager.getConfig()!!.loginData = TYLoginReturnData()
                    }
                    loginSessionManager.getConfig()!!.loginData.userName = userInfo.nickName
                    loginSessionManager.getConfig()!!.loginData.gender = userInfo.gender
                    loginSessionManager.getConfig()!!.loginData.userPic = userInfo.userImageUrl
                    loginSessionManager.getConfig()!!.loginData.userqqgroup = userInfo.userqqgroup
                    loginSessionManager.getConfig()!!.loginData.userNotice = userInfo.userNotice
                    loginSessionManager.saveConfig(false)
                }
                //发送通知
                NotificationCenter.postNotification("UserInfoChangedNotification", null)
            }
            if (callback != null) {
                callback.onFinish(res, 1)
            }
        }
    }
}
