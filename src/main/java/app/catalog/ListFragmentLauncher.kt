/*
 * Builds a SearchResultFragment backed by a ResourceListHandler. It adds the fragment over the
 * given container with fade animations and records the transaction on the back stack, so Back pops
 * it.
 */
package app.catalog

import androidx.fragment.app.FragmentActivity
import app.resource2.ResourceItemBase
import layout.ae.goods.base.UserBaseResource

object ListFragmentLauncher {

@JvmStatic
fun openListFragment(activity: FragmentActivity, fragmentContainerId: Int): SearchResultFragment<ResourceItemBase<UserBaseResource>> {
    val fragmentManager = activity.supportFragmentManager
    // The same timestamped string is both the fragment tag and the back-stack entry name.
    val curTag = "search" + System.currentTimeMillis()

    val listHandler = ResourceListHandler(activity, fragmentContainerId)
    val newFragment = SearchResultFragment(listHandler, fragmentContainerId)
    fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).add(fragmentContainerId, newFragment, curTag).addToBackStack(curTag).commit()
    return newFragment
}
}
