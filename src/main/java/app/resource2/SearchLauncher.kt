/*
 * Opens a new search result fragment on top of the given container, with fade animations and a
 * back stack entry so that back returns to the screen below. Each call builds a time-based tag,
 * used both as the fragment tag and as the back stack name. startSearch uses the template binder.
 * startResourceSearch searches a given resource type and hands its after-buy-or-use callback to
 * its adapter.
 */
package app.resource2

import androidx.fragment.app.FragmentActivity
import app.callback.ActionCallback
import layout.ae.goods.data.AECommonResource

object SearchLauncher{
    fun startSearch(keyword : String, isKeyword: Boolean, activity : FragmentActivity,fragmentContainerId : Int) : SearchFragment<TemplateItemButton>{
        val fragmentManager = activity.supportFragmentManager
        // For example, a call at millisecond 1700 gives the tag "search1700".
        val tag = "search${System.currentTimeMillis()}"
        val fragment = SearchFragment<TemplateItemButton>(isKeyword , keyword, TemplateItemBinder(activity, fragmentContainerId))
        // add keeps the current screen in place underneath. commit is asynchronous, so the
        // returned fragment has no view yet, and its lateinit fields are not set when the caller
        // receives it.
        fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).
        add(fragmentContainerId, fragment, tag).addToBackStack(tag).commit()
        return fragment
    }

    fun startResourceSearch(resType : String,  keyword : String, isKeyword: Boolean, activity : FragmentActivity,
                    fragmentContainerId : Int, callAfterBuyOrToUse :  ActionCallback<AECommonResource>?) : SearchFragment<ResourceItemBase<AECommonResource>>{
        val fragmentManager = activity.supportFragmentManager
        val tag = "search${System.currentTimeMillis()}"
        // resType, the container, the activity and callAfterBuyOrToUse, which may be null, are all
        // handed to ResBuyOrUseAdapter.
        val fragment = SearchFragment<ResourceItemBase<AECommonResource>>(isKeyword , keyword, ResBuyOrUseAdapter(resType, fragmentContainerId, activity, callAfterBuyOrToUse))
        fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).
        add(fragmentContainerId, fragment, tag).addToBackStack(tag).commit()
        return fragment
    }
}
