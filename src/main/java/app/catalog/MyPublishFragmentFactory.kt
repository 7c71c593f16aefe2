
/*
 * Adds a new ResourceCategoryFragment on top of the given container with fade animations and a
 * back stack entry, then returns it.
 */
package app.catalog

import androidx.fragment.app.FragmentActivity
import app.callback.ActionCallback
import layout.ae.goods.data.AECommonResource

object MyPublishFragmentFactory {

/// Shows a ResourceCategoryFragment in the given container and adds it to the back stack
@JvmStatic
fun showMyPublishFragment(
    fragmentContainerId: Int, activity: FragmentActivity, showCataBar: Boolean,
    resType: String,
    onSelectOrBuy: ActionCallback<AECommonResource>? = null
): ResourceCategoryFragment {

    val manager = activity.supportFragmentManager

    // Adding the current time makes the tag and the back stack name differ between calls made at
    // different milliseconds.
    val tag = "MyPublishsFragment" + System.currentTimeMillis();

    val resFragment = ResourceCategoryFragment(fragmentContainerId,  resType, showCataBar, onSelectOrBuy)
    // Uses add, not replace, so the fragment already in the container stays beneath. commit is
    // asynchronous, so the returned fragment may not be attached yet.
    manager.beginTransaction()
        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        .add(fragmentContainerId, resFragment, tag)
        .addToBackStack(tag)
        .commit()
    return resFragment
}
}
