/*
 * Opens a detail page for one resource over the given container, with fade animations and a
 * back-stack entry, and returns the new fragment.
 */
package app.catalog

import androidx.fragment.app.FragmentActivity
import layout.ae.goods.base.UserBaseResource

object ResourceNavigator {

fun launchTemplate(fragmentContainerId: Int, activity: FragmentActivity, item: UserBaseResource): ResourceSellDetailFragment {
    val fm = activity.supportFragmentManager
    // The current time makes the tag unique per call.
    val name = "aetemplate" + System.currentTimeMillis()
    val fragment = ResourceSellDetailFragment(item)
    fm.run {
        beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).add(fragmentContainerId, fragment, name).addToBackStack(name).commit()
    }
    return fragment
}
}
