/*
 * Opens the notice list by adding a fresh NoticeListFragment into the given container with fade
 * animations and a back-stack entry, so going back removes it again.
 */
package app.notice.ui

import androidx.fragment.app.FragmentActivity
import layout.ae.goods.modes.MessageNoticeItem

object NoticeListNavigator {
    val tag = "NoticeList"

    @JvmStatic
    fun showNoticeList(
        activity: FragmentActivity, containerId: Int,
        where: MessageNoticeItem?
    ) {
        activity.supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                android.R.anim.fade_in,      // 进入动画
                android.R.anim.fade_out      // 退出动画
            )
            .run {
                val listFragment = NoticeListFragment()
                // Suffixing the current time in milliseconds gives each call a distinct tag, which
                // is also used as the back-stack entry name.
                val objectToken = "NoticeListFragment" + System.currentTimeMillis()
                add(containerId, listFragment, objectToken)
                    .addToBackStack(objectToken)
                commit()
            }
    }
}
