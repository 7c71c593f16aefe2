/*
 * Hands out the current user's login session whenever a caller asks for it.
 */
package app.account

import com.elrirel.mode.UserSession

interface UserLoginProvider {
    /**
     * 获取当前用户的登录态
     */
    fun providerUserLogin(): UserSession
}
