/*
 * Opens the resource-send page by adding a ReshareFragment to a container with a fade animation
 * and a timestamped back-stack entry. The container id is passed to the fragment as well as to the
 * transaction.
 */
package app.apprentice

import androidx.fragment.app.FragmentManager

/** 发送资源Fragment的启动管理类 调用者可以通过此类打开资源发送界面 */
object SendResourceLauncher {
    /** 资源发送界面标签 */
    val TAG = "SendResource"

    /**
     * 打开资源发送界面
     *
     * @param fragmentManager Fragment管理器
     * @param containerId 容器ID，Fragment将被添加到该容器中
     * @return 创建的ReshareFragment实例
     */
    @JvmStatic
    fun openSendResource(fragmentManager: FragmentManager, containerId: Int): ReshareFragment {
        // 创建Fragment实例
        val fragment = ReshareFragment(containerId)

        // 使用带时间戳的唯一标签
        val uniqueTag = "fragment" + System.currentTimeMillis()

        // 开启Fragment事务
        fragmentManager
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .add(containerId, fragment, uniqueTag)
                .addToBackStack(uniqueTag)
                .commit()

        // The transaction is committed asynchronously, so the caller gets the fragment before it
        // is attached.
        return fragment
    }
}
