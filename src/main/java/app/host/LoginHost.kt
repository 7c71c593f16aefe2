/*
 * A single-method contract that supplies a RegisterLogin instance to its callers.
 */
package app.host

import app.apprentice.RegisterLogin

/**
 * 登录/注册对外接入点
 */
interface LoginHost {
    fun provideRegisterLogin(): RegisterLogin
}
