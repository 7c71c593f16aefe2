package app.apprentice

import androidx.fragment.app.FragmentManager
import app.callback.ActionCallback
import callback.ResultCallback
import com.elrirel.data.TYUserPublicInfo

/**
 * 登录/注册功能接口，由 RegisterLoginProvider 提供
 */
interface RegisterLogin {

    /**
     * 登录并获取用户信息
     * @param fragmentContainer 容器视图 ID（Activity 布局中用于显示 Fragment 的容器）
     * @param fragmentManager Fragment 管理器
     * @param runnable 回调
     */
    fun loginForUser(
            fragmentContainer: Int,
            fragmentManager: FragmentManager,
            runnable: ActionCallback<TYUserPublicInfo>?
    )

    /**
     * 登录并获取结果
     * @param fragmentContainer 容器视图 ID（Activity 布局中用于显示 Fragment 的容器）
     * @param fragmentManager Fragment 管理器
     * @param runnable 回调，参数为 (成功标志, 用户对象)
     */
    fun loginForStatus(
            fragmentContainer: Int,
            fragmentManager: FragmentManager,
            runnable: ResultCallback<Boolean, TYUserPublicInfo>?
    )

    /**
     * 登录并获取结果
     * @param fragmentContainer 容器视图 ID
     * @param fragmentManager Fragment 管理器
     * @param runnable 回调，参数为 (success, userInfo)
     */
    fun loginForResult(
            fragmentContainer: Int,
            fragmentManager: FragmentManager,
            runnable: ResultCallback<Boolean, TYUserPublicInfo>?
    )
}
