package app.apprentice

import androidx.fragment.app.FragmentManager
import app.callback.ActionCallback
import callback.ResultCallback
import com.elrirel.data.TYUserPublicInfo
import app.config.MakerHub
import app.host.LoginHost

/**
 * 调用登录/注册Fragment的启动器
 * 通过 Application 实现的 RegisterLoginProvider.provideRegisterLogin() 获取 RegisterLogin
 */
object RegisterLoginLauncher {

    /**
     * 登录并获取用户信息
     * @param fragmentContainer 容器视图 ID（Activity 布局中用于显示 Fragment 的容器）
     * @param fragmentManager Fragment 管理器
     * @param runnable 回调
     */
    fun loginForUser(
            fragmentContainer: Int,
            fragmentManager: FragmentManager?,
            runnable: ActionCallback<TYUserPublicInfo>?
    ) {
        (MakerHub.getApplication() as LoginHost)
                .provideRegisterLogin()
                .loginForUser(fragmentContainer, fragmentManager!!, runnable)
    }

    /**
     * 登录并获取结果
     * @param fragmentContainer 容器视图 ID（Activity 布局中用于显示 Fragment 的容器）
     * @param fragmentManager Fragment 管理器
     * @param runnable 回调，参数为 (成功标志, 用户对象)
     */
    fun loginForStatus(
            fragmentContainer: Int,
            fragmentManager: FragmentManager?,
            runnable: ResultCallback<Boolean, TYUserPublicInfo>?
    ) {
        (MakerHub.getApplication() as LoginHost)
                .provideRegisterLogin()
                .loginForStatus(fragmentContainer, fragmentManager!!, runnable)
    }

    /**
     * 登录并获取结果
     * @param fragmentContainer 容器视图 ID
     * @param fragmentManager Fragment 管理器
     * @param runnable 回调，参数为 (success, userInfo)
     */
    fun loginForResult(
            fragmentContainer: Int,
            fragmentManager: FragmentManager,
            runnable: ResultCallback<Boolean, TYUserPublicInfo>
    ) {
        (MakerHub.getApplication() as LoginHost)
                .provideRegisterLogin()
                .loginForResult(fragmentContainer, fragmentManager, runnable)
    }
}
