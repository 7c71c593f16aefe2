/*
 * Implements PurchaseNavigator by showing BuyVipFragment in the given container through the
 * activity's support fragment manager; showBuyPage also passes a listener for when buying
 * finishes.
 */
package app.fragment3

import androidx.fragment.app.FragmentActivity
import app.async.HideListener
import app.apprentice.BuyVipFragment
import app.apprentice.PurchaseNavigator

class FragmentNavigator : PurchaseNavigator {
    /**
     * popBackStackImmediate() is called on the fragment manager before the fragment is shown, in both methods.
     */
    override fun showVipPage(activity: FragmentActivity, fragmentContainerId: Int) {
        activity.supportFragmentManager.also {
            // The pop runs synchronously, so the top back-stack entry is gone before the new
            // fragment is added; on an empty stack it does nothing.
            it.popBackStackImmediate()
            BuyVipFragment.show(it, fragmentContainerId)
        }
    }

    override fun showBuyPage(
        activity: FragmentActivity,
        containerFragmentId: Int,
        onFinishBuy: HideListener
    ) {
        activity.supportFragmentManager.also {
            it.popBackStackImmediate()
            // onFinishBuy is handed to the fragment unchanged.
            BuyVipFragment.showWithListener(it, containerFragmentId, onFinishBuy)
        }
    }
}
