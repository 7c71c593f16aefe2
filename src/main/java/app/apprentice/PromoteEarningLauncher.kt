/*
 * Opens the earnings page for a user by adding a new PromoteEarningFragment to the given container
 * with a fade animation and a back-stack entry. It then returns that fragment.
 */
package app.apprentice

import androidx.fragment.app.FragmentManager

object PromoteEarningLauncher {
    /**
     * 打开VIP推广收益页面
     * @param fragmentManager Fragment管理器
     * @param containerId 容器ID，Fragment将被添加到该容器中
     * @param userId 用户ID
     * @return 创建的PromoteEarningFragment实例
     */
    @JvmStatic
    fun openPromoteEarning(
        fragmentManager: FragmentManager,
        containerId: Int,
        userId: String
    ): PromoteEarningFragment? {
        val fragment = PromoteEarningFragment(userId)

        // The millisecond timestamp gives each call its own tag, so opening the page twice creates
        // two separate back-stack entries.
        val uniqueTag = "VipPromoteEarningListFragment" + System.currentTimeMillis()

        fragmentManager
            .beginTransaction()
            .setCustomAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )
            .add(containerId, fragment, uniqueTag)
            .addToBackStack(uniqueTag)
            .commit()

        return fragment
    }
}
