/*
 * Opens the tutorial page by adding a fresh TutorialFragment to the given container with fade
 * animations. The transaction is recorded on the back stack, so the fragment's back button or the
 * system back action removes the page.
 */
package app.notice.ui

import androidx.fragment.app.FragmentActivity

// 跳转封装
object TutorialLauncher {
    /**
     * 显示教程页面
     *
     * @param activity 上下文Activity
     * @param containerId 容器ID
     */
    fun showTutorial(
        activity: FragmentActivity,
        containerId: Int
    ) {
        activity.supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                android.R.anim.fade_in,      // 进入动画
                android.R.anim.fade_out      // 退出动画
            )
            .run {
                val tutorialFragment = TutorialFragment()
                // The time suffix keeps the tag distinct on each call, and the same string names
                // the back-stack entry.
                val tag = "TutorialFragment${System.currentTimeMillis()}"
                add(containerId, tutorialFragment, tag)
                    .addToBackStack(tag)
                commit()
            }
    }
}
