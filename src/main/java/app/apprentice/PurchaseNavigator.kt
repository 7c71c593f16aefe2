package app.apprentice

import androidx.fragment.app.FragmentActivity
import app.async.HideListener

/**
 * 购买页面跳转接口
 */
interface PurchaseNavigator {

    /**
     * 显示购买页
     * @param activity 当前Activity
     * @param containerFragmentId Fragment容器ID
     * @param onFinishBuy 购买完成回调
     */
    fun showBuyPage(activity: FragmentActivity, containerFragmentId: Int, onFinishBuy: HideListener)

    /**
     * 显示VIP介绍页
     * @param activity 当前Activity
     * @param fragmentContainerId Fragment容器ID
     */
    fun showVipPage(activity: FragmentActivity, fragmentContainerId: Int)
}
