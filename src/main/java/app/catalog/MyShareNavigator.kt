/*
 * Opens a screen listing the user's shared templates. It pairs a ResourceSharePicker, as data
 * handler, with a SearchResultFragment in the given container, adds the fragment with a fade and a
 * back-stack entry so Back removes it, and returns the fragment.
 */
package app.catalog

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.resource2.GoodsItemCard
import layout.ae.goods.base.UserBaseResource

object MyShareNavigator {

    /**
     * Show the search result fragment for shared templates.
     *
     * @return the created fragment.
     */
    @JvmStatic
    fun open(
        activity: FragmentActivity,
        fragmentContainerId: Int,
    ): SearchResultFragment<GoodsItemCard<UserBaseResource>> {
        val fm: FragmentManager = activity.supportFragmentManager
        // The current time keeps the tag different on each open, and the same string names the
        // back-stack entry.
        val tag = "search" + System.currentTimeMillis()
        val handler = ResourceSharePicker(activity, fragmentContainerId)
        val searchFragment = SearchResultFragment(handler, fragmentContainerId)
        fm.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .add(fragmentContainerId, searchFragment, tag)
            .addToBackStack(tag)
            .commit()

        return searchFragment
    }
}
