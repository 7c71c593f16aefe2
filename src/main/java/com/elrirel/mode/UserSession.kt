/*
 * Defines the login session contract: login state, token and user id, cached and fetched user
 * info, saving and loading the session, updating chosen user fields, logout and refresh, and
 * writing the session's request headers into a mutable map supplied by the caller.
 */
package com.elrirel.mode

import app.emoji.TaskHandle
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYUserPublicInfo
import com.elrirel.network.HttpManage

interface UserSession {

    fun isLoggedIn(): Boolean
    val token: String?
    val userId:String
    fun getUserInfo(): TYUserPublicInfo?
    fun fetchUserInfo(callbakc: HttpManage.TransferListener<TYUserPublicInfo>): TaskHandle?
    fun saveSession()
    fun loadSession()
    fun updateUserInfo(userInfo: TYUserPublicInfo, updatefields: String, callback: EmojiDataLayer.ResultListener<MyHttpReturnValue<Boolean>>): TaskHandle?
    fun logout()
    fun refreshSession()
    fun setRequestHeaders(headers: MutableMap<String, String>)
}
