/*
 * Opens a search-result page listing the user's bought resources. The page is added over the given
 * container with fade animations and put on the back stack, so Back removes it.
 */
package app.catalog

import androidx.fragment.app.FragmentActivity
import app.resource2.ResourceItemBase
import layout.ae.goods.base.UserBaseResource

object PurchaseNavigator {

@JvmStatic
fun open(activity: FragmentActivity, fragmentContainerId: Int): SearchResultFragment<ResourceItemBase<UserBaseResource>> {
    val fm = activity.supportFragmentManager
    // The time suffix gives each call a distinct tag and back-stack name.
    val name = "search" + System.currentTimeMillis()
    val loader = MyBoughtResourceSource(activity, fragmentContainerId)
    val fragment = SearchResultFragment(loader, fragmentContainerId)
    fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).add(fragmentContainerId, fragment, name).addToBackStack(name).commit()
    return fragment
}
}
