/*
 * Opens the receive-record page by adding a new ReshareReceiveFragment to the given container with
 * a fade animation. A timestamped back-stack entry lets the back key close it. The new fragment is
 * returned.
 */
package app.apprentice

import androidx.fragment.app.FragmentManager

/** 接收列表Fragment的启动管理类 调用者可以通过此类打开接收记录界面 */
object ReceiveListLauncher {
    /** 接收记录界面标签 */
    val TAG = "ReceiveList"

    /**
     * 打开接收记录界面
     *
     * @param fragmentManager Fragment管理器
     * @param containerId 容器ID，Fragment将被添加到该容器中
     * @return 创建的ReshareReceiveFragment实例
     */
    @JvmStatic
    fun openReceiveList(fragmentManager: FragmentManager, containerId: Int): ReshareReceiveFragment {
        // 创建Fragment实例
        val fragment = ReshareReceiveFragment()

        // 使用带时间戳的唯一标签
        val uniqueTag = "fragment" + System.currentTimeMillis()

        // 开启Fragment事务
        fragmentManager
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .add(containerId, fragment, uniqueTag)
                .addToBackStack(uniqueTag)
                .commit()

        // commit runs asynchronously, so the returned fragment may not be attached yet when the
        // caller gets it.
        return fragment
    }
}
